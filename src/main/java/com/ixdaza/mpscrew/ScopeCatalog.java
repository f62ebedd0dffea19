/*
 * Holds a fixed catalog of renovation projects, each with an ordered list of work items, as plain
 * records whose fields are final. ProjectScope carries a project's key, display title, site label,
 * hex color, long description and TaskScope array. Each TaskScope carries a key, a short title and
 * detailed instructions. Both records can only be built inside ScopeCatalog, so PROJECTS and its
 * nested arrays make up the whole data set. The only method is the private task helper, so readers
 * walk PROJECTS and its task arrays directly.
 */
package com.ixdaza.mpscrew;

/**
 * Final, with a private constructor, so it only holds constants and the two nested record types
 * and is never instantiated or subclassed.
 */
public final class ScopeCatalog {
    /**
     * An identifier for the catalog as a whole, kept separate from the per-project and per-task
     * keys inside PROJECTS; nothing in this class reads it.
     */
    public static final String PACK_KEY = "scopePackFranklinRoomByRoom20260913v2";

    /**
     * One work item within a project. The key is a string separate from the title: in the first
     * project every task key shares one prefix, and in the second project they share another.
     * Matching on keys therefore does not depend on how titles or details are worded. Instances
     * come only from the private task helper below.
     */
    public static final class TaskScope {
        /**
         * Public final fields are read directly and there are no getters; details is free-form
         * instruction text, and sizes inside it, such as 11 ft × 11 ft (121 sq ft), are plain
         * prose that nothing in this class computes or checks.
         */
        public final String key; public final String title; public final String details;
        /**
         * Extra titles stored beside title. Because task() passes its varargs straight through, an
         * item declared without them gets a zero-length array, not null, so callers can loop over
         * it without a null check. Across the catalog, only three items carry one: two in the
         * first project and one in the second.
         */
        public final String[] legacyTitles;
        /**
         * Stores the given array by reference, so the legacyTitles array is the one task()
         * received.
         */
        private TaskScope(String key, String title, String details, String[] legacyTitles) { this.key=key; this.title=title; this.details=details; this.legacyTitles=legacyTitles; }
    }

    /**
     * One renovation project: identity, display fields, a long free-text description and the
     * ordered TaskScope array that makes up its work list. The description states totals, such as
     * bid amount and flooring area, as prose only; the task details repeat the room sizes that
     * those totals come from.
     */
    public static final class ProjectScope {
        /**
         * address is a short site label shown beside title; key stays fixed even where title and
         * address share wording, so the key, not the title, is what distinguishes one project from
         * another.
         */
        public final String key; public final String title; public final String address;
        /**
         * color is a "#RRGGBB" hex string, e.g. "#20C766" for the first project. The project-level
         * legacyTitles follow the same rule as a task's: the first project passes new String[0],
         * not null, and the second passes a one-element array.
         */
        public final String color; public final String description; public final String[] legacyTitles;
        /**
         * Array order is the listing order of the work items and follows the sequence their
         * details describe. For example, the first project's bathroom runs pull toilet, repair
         * floor holes, repair flange, install LVP, then reset and test the toilet. The reset item
         * says it comes "after the floor and flange work". Nothing in the code enforces that
         * order; it rests only on how the array is written.
         */
        public final TaskScope[] tasks;
        /**
         * Private, so projects are only defined in PROJECTS below. Every parameter before the
         * arrays is a String and they are positional, so swapping title, address or color in a new
         * entry still compiles and only shows up as wrong text.
         */
        private ProjectScope(String key, String title, String address, String color, String description, String[] legacyTitles, TaskScope[] tasks) {
            this.key=key; this.title=title; this.address=address; this.color=color;
            // Both arrays are kept by reference, as passed from the PROJECTS initializer.
            this.description=description; this.legacyTitles=legacyTitles; this.tasks=tasks;
        }
    }

    /**
     * Shorthand for building a TaskScope inside the array literal. Trailing titles are optional
     * varargs: task(k, t, d) yields a zero-length legacyTitles, and adding one trailing string
     * yields a one-element array. For instance, the living-room LVP item carries "Install LVP —
     * designated areas" this way.
     */
    private static TaskScope task(String key, String title, String details, String... legacyTitles) {
        return new TaskScope(key, title, details, legacyTitles);
    }

    /**
     * Two projects, with 38 and 19 tasks in that order. Some figures in the descriptions can be
     * traced through the task details. In the second project, the four LVP rooms are 234 + 240 +
     * 42 + 55 = 571 sq ft, and 571 × 1.1 ≈ 628, which the text rounds to about 630 sq ft. In the
     * first, 606 × 1.1 = 666.6, given as about 667. The quarter-round planning counts divide by
     * twelve-foot sticks: 240 / 12 = 20 and 204 / 12 = 17.
     */
    public static final ProjectScope[] PROJECTS = new ProjectScope[] {
        new ProjectScope(
            "greyhound-815-north-franklin", "412 Maple Court Renovation", "412 Maple Court",
            "#20C766",
            "Harborview Homes rental renovation for Westbrook / Oakdale. Total bid: $7,800. Complete the approved room-by-room scope in the living room, dining room, hallway, Bedrooms 1–3, bathroom, kitchen, and washer/pantry built-in. Install LVP in all designated areas (approximately 606 sq ft actual; approximately 667 sq ft with 10% waste), repair the Bedroom 1 and bathroom floor areas, complete the specified painting and cabinet work, install approximately 240 linear ft of PVC quarter-round and required transitions, and complete finish work and cleanup. LVP replaces sheet linoleum; no flooring adhesive is required. Additional dimensions or unforeseen conditions require approval.",
            new String[0],
            new TaskScope[] {
                task("franklin-living-carpet","Living room — remove carpet and prepare floor","Living room is approximately 17 ft × 12 ft (204 sq ft). Remove and dispose of the carpet, remove remaining fasteners or debris, clean the surface, and leave it ready for LVP."),
                task("franklin-lvp-designated","Living room — install LVP","Install LVP in the approximately 17 ft × 12 ft living room (204 sq ft). Complete all cuts and edges and protect the new floor during remaining work. This is part of the approximately 606-sq-ft Maple flooring scope.","Install LVP — designated areas"),
                task("franklin-living-paint","Living room — paint trim and built-ins","Prepare and paint the living-room trim/base, door casings, built-in bookcase, and trim surrounding both double windows. Fill and caulk minor finish gaps as needed and leave clean paint lines."),
                task("franklin-dining-floor","Dining room — remove tack strips and prepare hardwood","Remove and dispose of the dining-room tack strips and remaining fasteners. Retain the existing hardwood floor; clean and prepare it without covering or removing it."),
                task("franklin-dining-trim","Dining room — paint trim and casings","Prepare and paint the dining-room trim/base and door casings. Fill and caulk minor finish gaps as needed and protect the retained hardwood."),
                task("franklin-dining-hutch","Dining room — paint built-in hutch","Clean, prepare, prime where needed, and paint the built-in dining-room hutch. Protect adjacent surfaces and leave the doors, shelves, and edges with a clean finish."),
                task("franklin-hall-floor","Hallway — remove tack strips and prepare hardwood","Remove and dispose of tack strips and remaining fasteners in the hallway/bath hall. Retain the existing hardwood floor; clean and prepare it without covering or removing it."),
                task("franklin-hall-paint","Hallway — paint trim and casings","Prepare and paint the hallway/bath-hall trim/base and door casings. Fill and caulk minor finish gaps as needed and protect the retained hardwood."),
                task("franklin-bedroom1-remove-flooring","Bedroom 1 — remove partial linoleum","Bedroom 1 is approximately 11 ft × 11 ft (121 sq ft). Remove and dispose of the existing partial linoleum and clean the exposed floor before structural preparation."),
                task("franklin-bedroom1-subfloor","Bedroom 1 — repair buckled hardwood and subfloor","Make relief cuts in the buckled hardwood and add bracing and plywood patches as needed so Bedroom 1 has a flat, secure subfloor. Verify flatness and readiness before installing LVP.","Prepare Bedroom 1 subfloor"),
                task("franklin-bedroom1-lvp","Bedroom 1 — install LVP","Install LVP in the approximately 11 ft × 11 ft Bedroom 1 (121 sq ft) after the repaired floor is verified flat and secure. Complete all cuts and finished edges."),
                task("franklin-bedroom1-walls","Bedroom 1 — paint walls gray","Prepare and paint the Bedroom 1 walls gray. Do not paint the ceiling and do not paint the natural-wood closet; protect both throughout the work."),
                task("franklin-bedroom1-trim","Bedroom 1 — paint trim white","Prepare and paint the Bedroom 1 trim/base and applicable door casings white. Leave the ceiling and natural-wood closet unpainted and protected."),
                task("franklin-bedroom2-carpet","Bedroom 2 — remove heavily soiled carpet","Bedroom 2 is approximately 11 ft × 11 ft (121 sq ft). Using appropriate PPE and containment for the heavily soiled/biohazard condition, remove and dispose of the carpet and clean the floor for LVP preparation."),
                task("franklin-bedroom2-paneling","Bedroom 2 — clean paneled walls","Clean and prepare the existing paneled walls in Bedroom 2. Do not paint the paneling; protect it while the flooring, trim, doors, and closet are completed."),
                task("franklin-bedroom2-lvp","Bedroom 2 — install LVP","Install LVP in the approximately 11 ft × 11 ft Bedroom 2 (121 sq ft) after carpet removal and floor preparation. Complete all cuts and finished edges."),
                task("franklin-bedroom2-trim","Bedroom 2 — paint trim, doors, and casings","Prepare and paint the Bedroom 2 trim/base, doors, and door casings. Do not paint the paneled walls; protect them and leave clean paint lines."),
                task("franklin-bedroom2-closet","Bedroom 2 — paint walk-in closet and built-ins","Prepare and paint the entire Bedroom 2 walk-in closet, including its built-in shelving and applicable trim. Complete all reachable faces and edges specified in the approved scope."),
                task("franklin-bedroom3-carpet","Bedroom 3 — remove loose-laid carpet","Bedroom 3/back room is approximately 10 ft × 10 ft (100 sq ft). Remove and dispose of the loose-laid carpet and clean and prepare the floor for LVP."),
                task("franklin-bedroom3-lvp","Bedroom 3 — install LVP","Install LVP in the approximately 10 ft × 10 ft Bedroom 3/back room (100 sq ft). Complete all cuts and finished edges and protect the new floor during remaining work."),
                task("franklin-bedroom3-paint","Bedroom 3 — paint trim, doors, and built-ins","Prepare and paint the Bedroom 3 trim/base, both doors, and the applicable built-ins. Do not paint the room walls; protect them and leave clean paint lines."),
                task("franklin-bedroom3-door","Bedroom 3 — rehang door","Rehang the loose Bedroom 3 door on its hinges, align it, tighten or replace ordinary fasteners as needed, and verify that it opens, closes, and latches correctly."),
                task("franklin-bath-pull-toilet","Bathroom — pull toilet for floor work","Shut off and disconnect the toilet, remove it without damaging the fixture, and store it safely so the floor and flange work can be completed."),
                task("franklin-bath-floor-repair","Bathroom — repair two floor holes and subfloor","Repair both identified bathroom floor holes. Remove unsound material, add bracing as needed, repair or replace the affected subfloor, and leave the area flat and secure for LVP."),
                task("franklin-bath-flange","Bathroom — repair or replace toilet flange","Inspect the toilet flange after the floor repair and repair or replace it as needed so it is secure at the correct finished-floor height. Document concealed plumbing damage before extra work."),
                task("franklin-lvp-bathroom","Install LVP — bathroom","Include the bathroom in the LVP flooring scope. Prepare, cut, fit, and finish the flooring around fixtures, walls, and doorway edges."),
                task("franklin-bath-reset-toilet","Bathroom — reset and test toilet","After the floor and flange work, reset the toilet with a new seal as appropriate, reconnect it, test for leaks and stable operation, and caulk the base where required."),
                task("franklin-bath-paint","Bathroom — prepare and paint","Clean and prepare the bathroom surfaces included in the approved scope, complete minor fill/caulk work, and paint the bathroom with clean lines around fixtures and trim."),
                task("franklin-bath-vanity","Bathroom — complete approved vanity work","Inspect the existing vanity and complete the approved scope option: minor vanity repair and painting, or replacement with a new vanity if that option has been authorized. Confirm the selected option with the owner before irreversible work."),
                task("franklin-kitchen-cabinet-bottom","Kitchen — repair cabinet bottom","Repair the damaged kitchen cabinet bottom included in the approved scope. Replace or reinforce unsound material as needed and leave the cabinet solid, clean, and ready for finish work."),
                task("franklin-kitchen-door","Kitchen — fabricate and fit cabinet door","Fabricate or provide the required replacement kitchen cabinet door, fit it to the existing opening, install and align the hinges, and verify smooth operation."),
                task("franklin-kitchen-hardware","Kitchen — install cabinet handle and hardware","Install the required cabinet handle and ordinary associated hardware, align it with the existing cabinet hardware, and verify that the repaired/replacement door operates correctly."),
                task("franklin-kitchen-prep","Kitchen — clean and prepare cabinets and pantry","Clean and degrease the kitchen cabinets and the washer/pantry built-in, scuff-sand and make minor surface repairs as needed, and mask adjacent surfaces before painting."),
                task("franklin-kitchen-cabinets-paint","Kitchen — paint cabinets","Prime where needed and paint the kitchen cabinet boxes, doors, drawer fronts, and included exposed surfaces. Reassemble aligned hardware after the finish has cured sufficiently."),
                task("franklin-kitchen-pantry-paint","Kitchen — spray washer/pantry built-in","Spray the washer/pantry built-in with the approved semi-gloss finish, including the specified shelving, faces, and edges. Protect the washer connections and surrounding surfaces and leave an even clean finish."),
                task("franklin-quarter-round","Install PVC quarter-round","Install approximately 240 linear ft of PVC 1/4-round throughout the flooring areas. Planning quantity is 20 twelve-foot sticks. Fit corners and joints and fasten securely."),
                task("franklin-transitions","Install flooring transitions","Install all required transitions between flooring areas and at applicable doorways. Secure each transition and leave clean finished edges."),
                task("franklin-closeout","Complete finish work and cleanup","Complete the remaining approved punch-list finish work, caulk or fill as needed, clean the work areas, remove job debris, and perform a final walkthrough. Document any additional dimensions or unforeseen conditions before extra work.")
            }),
        new ProjectScope(
            "greyhound-226-randall-road", "38 Birch Lane Renovation", "38 Birch Lane",
            "#38BDF8",
            "Harborview Homes rental renovation. Total bid: $6,750. Jack and level the sagging front-right floor; install LVP in the sunken room, kitchen, laundry room, and hallway (571 sq ft actual; approximately 630 sq ft with 10% waste); and complete transitions, baseboard, quarter-round, drywall, paint, vanity/plumbing, caulk, finish work, and cleanup. Concealed structural damage such as rotted joists, beams, or piers is excluded and requires a separate quote.",
            new String[] { "Birch Lane Repair" },
            new TaskScope[] {
                task("randall-level-front-floor","Jack and level front-right floor","Access the area under the home and jack/level the sagging floor and wall area at the front-right side upon entering the sunken room. Stop, photograph, and report concealed rot or structural damage; rotted joists, beams, or piers require a separate quote.","Level front floor"),
                task("randall-prepare-subfloors","Prepare kitchen and hallway subfloors","Inspect the new plywood subfloors in the kitchen and hallway, fasten or correct them as needed, clean the surfaces, and confirm they are flat and ready to receive LVP."),
                task("randall-lvp-sunken-room","Install LVP — sunken room","Install LVP in the 13 ft × 18 ft sunken room (234 sq ft). Complete cuts and finished edges and protect the new flooring during remaining work."),
                task("randall-lvp-kitchen","Install LVP — kitchen","Install LVP in the 20 ft × 12 ft kitchen (240 sq ft) over the prepared plywood subfloor."),
                task("randall-lvp-laundry","Install LVP — laundry room","Install LVP in the 6 ft × 7 ft laundry room (42 sq ft). Fit around connections and leave clean finished edges."),
                task("randall-lvp-hallway","Install LVP — hallway","Install LVP in the 11 ft × 5 ft hallway (55 sq ft) over the prepared plywood subfloor. Total Birch flooring scope is 571 sq ft actual, approximately 630 sq ft with 10% waste."),
                task("randall-transitions","Install transition to kitchen","Install the transition from the sunken room into the kitchen and all other required flooring transitions. Secure them and leave smooth, safe finished edges."),
                task("randall-baseboard","Install kitchen and laundry baseboard","Install inexpensive/economy-grade baseboard where it is currently missing in the kitchen and laundry room, approximately 100 linear ft total. Fit, fasten, fill, and caulk as needed."),
                task("randall-quarter-round","Install PVC quarter-round","Install PVC 1/4-round in all Birch flooring areas, approximately 204 linear ft total. Planning quantity is 17 twelve-foot sticks. Fit corners and joints and fasten securely."),
                task("randall-kitchen-drywall","Repair kitchen drywall","Patch the kitchen drywall and complete the low-wall drywall repairs. Hang material as required, tape, mud, sand, and leave the repairs ready for matched touch-up paint."),
                task("randall-master-drywall","Repair master bedroom drywall","Repair the approximately 16 in × 12 in hole and the additional damaged area near the light switch in the master bedroom. Tape, mud, sand, and leave both repairs ready for paint."),
                task("randall-laundry-drywall","Install laundry drywall section","Install the new approximately 4-ft drywall section near the laundry area. Hang, tape, mud, sand, and finish the section to match the surrounding wall."),
                task("randall-vanity","Install master bathroom vanity and sink","Install the new vanity and sink in the master bathroom. Existing plumbing appears to be present; connect and test the supply and drain, repair the nearby drywall/plumbing area as needed, and caulk the installation."),
                task("randall-main-bath","Paint and caulk main bathroom","Prepare and paint the main bathroom white over the existing pink finish. Caulk all bathroom trim and leave clean paint lines."),
                task("randall-master-paint","Touch up master bedroom paint","Use matched yellow paint to touch up the master bedroom, including the completed drywall repair areas. Caulk or fill minor gaps as needed."),
                task("randall-bedroom2","Finish Bedroom 2 touch-ups","Complete matched yellow paint touch-ups in Bedroom 2. Caulk trim and complete minor repairs as necessary."),
                task("randall-bedroom3","Finish Bedroom 3 touch-ups","Complete matched yellow paint touch-ups in Bedroom 3. Caulk trim and complete minor repairs as necessary."),
                task("randall-caulking","Complete project caulking","Caulk all necessary trim and gaps throughout the project, including the bathroom, kitchen, bedrooms, flooring trim, and other repaired areas."),
                task("randall-closeout","Complete finish work and cleanup","Complete the remaining punch-list finish work, remove job debris, clean all work areas, photograph the completed work, and perform a final walkthrough in a clean, workmanlike condition.")
            })
    };

    /**
     * Private, so ScopeCatalog cannot be instantiated; all access goes through its static members.
     */
    private ScopeCatalog() {}
}
