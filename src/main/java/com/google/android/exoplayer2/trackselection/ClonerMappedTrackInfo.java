/*
 * Builds a new MappedTrackInfo from an existing one. Each renderer keeps its name and type, and
 * the unmapped track groups are reused. Every renderer whose type equals rendererType gets the
 * supplied track group array instead of its own. Format support and mixed MIME type adaptive
 * support come wholly from the caller, so those arrays must match the new per-renderer track
 * groups.
 */
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroupArray;

public class ClonerMappedTrackInfo {
    public static MappingTrackSelector.MappedTrackInfo replace(MappingTrackSelector.MappedTrackInfo mappedTrackInfo, TrackGroupArray enabledTrackGroupsForRenderer, int rendererType, int[][][] formatSupport, int[] rendererMixedMimeTypeAdaptiveSupport) {
        int rendererCount = mappedTrackInfo.getRendererCount();
        TrackGroupArray[] rendererTrackGroups = new TrackGroupArray[rendererCount];
        String[] rendererNames = new String[rendererCount];
        int[] rendererTypes = new int[rendererCount];

        for (int i = 0; i < rendererCount; i++) {
            rendererNames[i] = mappedTrackInfo.getRendererName(i);
            rendererTypes[i] = mappedTrackInfo.getRendererType(i);
            // When several renderers share the type, each one gets the same array instance.
            if (mappedTrackInfo.getRendererType(i) == rendererType) {
                rendererTrackGroups[i] = enabledTrackGroupsForRenderer;
            } else {
                rendererTrackGroups[i] = mappedTrackInfo.getTrackGroups(i);
            }
        }

        return new MappingTrackSelector.MappedTrackInfo(
                rendererNames, rendererTypes, rendererTrackGroups,
                rendererMixedMimeTypeAdaptiveSupport, formatSupport,
                mappedTrackInfo.getUnmappedTrackGroups());
    }
}
