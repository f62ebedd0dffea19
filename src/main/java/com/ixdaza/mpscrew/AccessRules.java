package com.ixdaza.mpscrew;

/** Role rules shared by the store: owners and managers are management; only owners manage users. */
public final class AccessRules {
  private AccessRules() {}

  public static boolean isManagement(String role) {
    return "owner".equals(role) || "manager".equals(role);
  }

  public static boolean canUseOfficeMessages(String role) { return isManagement(role); }

  public static boolean canManageUsers(String role) { return "owner".equals(role); }
}
