package net.mivorio.dev710560.app829175;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the statistics page (/7.html) of a stream's server and parses it. The page's body is one
 * line of comma separated values: current listeners, stream status (1 online, 0 offline), peak
 * listeners, maximum listeners, total (unique) listeners, bitrate and the stream name, which may
 * itself hold commas. The listener hears the status of the stream's URL, then the statistics,
 * ShoutcastInfo.empty() when there are none.
 */
public class MetadataTask extends TrackInfoTask<String, ShoutcastInfo> {
    public static final int STATUS_OK = 0;
    /**
     * The page could not be fetched.
     */
    public static final int STATUS_NOT_FETCHED = -1;
    /**
     * The page is not a statistics page.
     */
    public static final int STATUS_NOT_STATISTICS = -3;

    public interface PickerListener {
        void onStatus(String html, int responseCode);

        void onInfo(ShoutcastInfo info);
    }

    private final PickerListener listener;
    private String url;
    private int status;

    public MetadataTask(PickerListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        this.url = params[0];

        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL(new URL(this.url), "/7.html").openConnection();
            // Servers of this kind answer a browser with the page and a player with the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");

            ShoutcastInfo info = parse(read(connection.getInputStream()));

            this.status = info != ShoutcastInfo.empty() ? STATUS_OK : STATUS_NOT_STATISTICS;
            return info;
        } catch (IOException e) {
            e.printStackTrace();
            this.status = STATUS_NOT_FETCHED;
            return ShoutcastInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        this.listener.onStatus(this.url, this.status);
        this.listener.onInfo(info);
    }

    /**
     * The statistics in the page, or ShoutcastInfo.empty() when it holds none.
     */
    static ShoutcastInfo parse(String page) {
        String text = page.replaceAll("<[^>]*>", "").trim();
        String[] fields = text.split(",", 7);

        if (fields.length < 7) {
            return ShoutcastInfo.empty();
        }

        try {
            return new ShoutcastInfo(Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[5].trim()),
                    fields[6].trim());
        } catch (NumberFormatException e) {
            return ShoutcastInfo.empty();
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;

            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }

            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
