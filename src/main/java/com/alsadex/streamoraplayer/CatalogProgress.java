/*
 * Tracks catalogue loading as three pieces of state (the initial local-restore flag, the active
 * remote phase and the last sync problem) and turns them into banner and empty-state text. The
 * setters follow a sync in order: checkDevice, readPlaylists, then finish with its outcome.
 */
package com.alsadex.streamoraplayer;

final class CatalogProgress {
    enum Phase { IDLE, DEVICE, PLAYLISTS }

    enum Problem { NONE, CONNECTION, SOURCE }

    private Phase phase = Phase.IDLE;
    private Problem problem = Problem.NONE;
    /**
     * Starts true, so loading() reports true until localRestored is called, whatever the phase.
     */
    private boolean restoring = true;

    void localRestored() { restoring = false; }

    /**
     * Starting a sync clears the previous problem; readPlaylists leaves it untouched.
     */
    void checkDevice() { phase = Phase.DEVICE; problem = Problem.NONE; }

    void readPlaylists() { phase = Phase.PLAYLISTS; }

    void finish(Problem finish) { phase = Phase.IDLE; problem = finish; }

    boolean loading() { return restoring || phase != Phase.IDLE; }

    /**
     * Active phases win over restoring, which wins over problems; with no phase, restore or
     * problem the banner is empty.
     */
    String banner() {
        if (phase == Phase.PLAYLISTS) return "Loading channels, movies and series…";
        if (phase == Phase.DEVICE) return "Syncing with your device…";
        if (restoring) return "Loading your library…";
        if (problem == Problem.CONNECTION) return "Could not sync with Streamora. Tap Sync to retry.";
        if (problem == Problem.SOURCE) return "An assigned playlist could not load. Tap Sync to retry.";
        return "";
    }

    String emptyTitle(String tab, boolean filtered, boolean favorites) {
        if (loading()) return "live".equals(tab) ? "Loading channels…" : "movie".equals(tab) ? "Loading movies…" : "series".equals(tab) ? "Loading series…" : "Loading your library…";
        // A sync problem outranks filtering and favorites, so an empty list after a failure never
        // reads as having no matches.
        if (problem != Problem.NONE) return "Library not updated";
        if (filtered) return "No matching titles";
        if (favorites) return "No favorites yet";
        return "Your library is empty";
    }

    String emptyDetail(boolean groupSelected, boolean filtered, boolean favorites) {
        if (loading()) return "Your titles will appear here when loading finishes.";
        if (problem == Problem.CONNECTION) return "Check your connection, then tap Sync.";
        if (problem == Problem.SOURCE) return "An assigned playlist could not be opened. Check the link or tap Sync.";
        if (filtered) return groupSelected ? "Try a different search or group." : "Try a different search or select All groups.";
        if (favorites) return "Tap the star beside a title to add it here.";
        return "Sync or add your authorized playlist from Home.";
    }
}
