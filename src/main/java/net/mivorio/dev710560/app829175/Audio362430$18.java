/*
 * Shows the track-info dialog with only the item's title and description, leaving every other
 * field blank. Meant to run as a Runnable, for example posted to a handler.
 */
package net.mivorio.dev710560.app829175;

        final class Audio362430$18 implements Runnable {

            private final Audio362430 activity;
            private final AudioItem item;

            Audio362430$18(Audio362430 audio, AudioItem i) {
                this.activity = audio;
                this.item = i;
            }

            @Override
            public final void run() {
                activity.removeDialog(3);
                activity.clearTrackInfoState();
                // Views refresh right after clearing, before the new title and description are
                // set.
                activity.updateInfoViews();
                activity.infoTitle = this.item.title;
                activity.infoArtist = "";
                activity.infoAlbum = "";
                activity.infoYear = "";
                activity.infoShoutcast = "";
                activity.infoDescription = this.item.description;
                activity.applyTrackInfoFields();
                activity.showingTrackInfo = true;
                activity.showDialog(2);
            }
        }
