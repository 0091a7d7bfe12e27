/*
 * Receives Shoutcast info for one item and shows it in the activity's track-info dialog. It also
 * keeps the HTML from some errors on the activity.
 */
package net.mivorio.dev710560.app829175;

        final class Audio362430$16 implements net.mivorio.dev710560.app829175.ShoutcastInfoFetcher.PickerListener {

            private final Audio362430 activity;
            private final AudioItem item;

            Audio362430$16(Audio362430 audio, AudioItem i) {
                this.activity = audio;
                this.item = i;
            }

            @Override
            public final void onShoutcastInfo(ShoutcastInfo info) {
                activity.showTrackInfoDialog(this.item, info);
            }

            @Override
            public final void onHtmlError(String html, int errorType) {
                // Only error types -3 and -1 store the HTML; other types are ignored.
                if (errorType == -3 || errorType == -1) {
                    activity.lastBadHtml = html;
                }
            }
        }
