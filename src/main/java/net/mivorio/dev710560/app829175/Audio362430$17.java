/*
 * Fills the activity's track-info fields from an item and its looked-up TrackInfo, then shows the
 * info dialog. A null result leaves artist, album and year blank, while the title and description
 * always come from the item.
 */
package net.mivorio.dev710560.app829175;

        final class Audio362430$17 implements net.mivorio.dev710560.app829175.TrackInfoListener {

            private final Audio362430 activity;
            private final AudioItem item;

            Audio362430$17(Audio362430 audio, AudioItem i) {
                this.activity = audio;
                this.item = i;
            }

            @Override
            public final void onTrackInfo(TrackInfo trackInfo) {
                // Old state is cleared before the new fields are set, so no value from a previous
                // item carries over.
                activity.removeDialog(3);
                activity.clearTrackInfoState();
                activity.infoTitle = this.item.title;
                if (trackInfo != null) {
                    activity.infoArtist = trackInfo.artist;
                    activity.infoAlbum = trackInfo.album;
                    activity.infoYear = trackInfo.year;
                } else {
                    activity.infoArtist = "";
                    activity.infoAlbum = "";
                    activity.infoYear = "";
                }
                // The Shoutcast field is always blank on this path.
                activity.infoShoutcast = "";
                activity.infoDescription = this.item.description;
                // Fields are applied before updateInfoViews and showDialog, so the dialog opens
                // with the new values.
                activity.applyTrackInfoFields();
                activity.showingTrackInfo = true;
                activity.updateInfoViews();
                activity.showDialog(2);
            }
        }
