/* Stand-in for Firebase's app options (see FirebaseApp): the four values the app sets. */
package com.google.firebase;

/**
 * Copies the builder's four values without any check, whereas the real build() throws when no
 * application ID is set.
 */
public final class FirebaseOptions {
  private final String projectId, applicationId, apiKey, gcmSenderId;

  private FirebaseOptions(Builder builder) {
    projectId = builder.projectId;
    applicationId = builder.applicationId;
    apiKey = builder.apiKey;
    gcmSenderId = builder.gcmSenderId;
  }

  public String getProjectId() { return projectId; }
  public String getApplicationId() { return applicationId; }
  public String getApiKey() { return apiKey; }
  public String getGcmSenderId() { return gcmSenderId; }

  public static final class Builder {
    private String projectId, applicationId, apiKey, gcmSenderId;

    public Builder setProjectId(String value) { projectId = value; return this; }
    public Builder setApplicationId(String value) { applicationId = value; return this; }
    public Builder setApiKey(String value) { apiKey = value; return this; }
    public Builder setGcmSenderId(String value) { gcmSenderId = value; return this; }

    public FirebaseOptions build() { return new FirebaseOptions(this); }
  }
}
