package net.mivorio.dev710560.app829175;

final class TrackInfoPicker implements PickerListener {

    private final Audio362449 owner;
    private final AudioItem item;

    TrackInfoPicker(Audio362449 audio362449, AudioItem item) {
        owner = audio362449;
        this.item = item;
    }

    @Override
    public final void onResult(String html, int result) {
        // Only results -3 and -1 keep the returned HTML on the owner as lastBadHtml; all other
        // results are ignored.
        if (result == -3 || result == -1) owner.lastBadHtml = html;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        owner.showTrackInfo(item, info);
    }
}
