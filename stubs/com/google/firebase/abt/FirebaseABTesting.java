// Stand-in for com.google.firebase.abt.FirebaseABTesting (firebase-abt, not served): keeps the
// experiments the app takes part in. There is no analytics backend to report them to.
package com.google.firebase.abt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FirebaseABTesting {
    private final List<Map<String, String>> experiments = new ArrayList<>();

    /** Replaces the experiments taken part in; each needs an experiment id. */
    public synchronized void replaceAll(List<Map<String, String>> replacement) throws AbtException {
        if (replacement == null) {
            throw new IllegalArgumentException("The replacement experiment list must not be null.");
        }
        for (Map<String, String> experiment : replacement) {
            if (experiment.get("experimentId") == null) {
                throw new AbtException("The experiment has no experimentId: " + experiment);
            }
        }
        experiments.clear();
        experiments.addAll(replacement);
    }

    /** The experiments taken part in. */
    public synchronized List<Map<String, String>> getAllExperiments() {
        return new ArrayList<>(experiments);
    }
}
