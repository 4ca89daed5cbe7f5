/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * What the viewer chose in the picker (at most one here).
 */
package Brirotor.brirotor_core.picker;

import java.util.List;

public final class Picks {
    private final List<Candidate> chosen;

    Picks(List<Candidate> chosen) {
        this.chosen = List.copyOf(chosen);
    }

    public List<Candidate> chosen() {
        return chosen;
    }
}
