/*
 * Callback for a file-info request tied to one activity and item: results go to onGotFileInfo, and
 * for error codes -3 and -1 the message is stored in lastBadHtml.
 */
package net.mivorio.dev710560.app829175;

final class Audio362424$16 implements FileInfoRequest.DialogResultListener {
    final Audio362424 activity;
    final AudioItem item;

    Audio362424$16(Audio362424 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Other error codes are ignored, so lastBadHtml keeps its previous value.
        switch (errorCode) {
            case -3:
            case -1:
                activity.lastBadHtml = errorMessage;
                break;
            default:
        }
    }

    @Override
    public final void onFileResult(FileResult result) {
        activity.onGotFileInfo(item, result);
    }
}
