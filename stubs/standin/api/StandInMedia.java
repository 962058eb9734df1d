// Stand-in web API, media: the audio of each track and radio episode (/stream/t<track id>,
// /stream/<episode id>) as a short WAV tone made for it, a plain grey placeholder JPEG for every
// image (/img/<id>_<format>[.jpg], of the width and height of the app's image format of that id),
// a message's video (/video/<message id>.mp4, StandInData.Message.videoUrl: placeholder-video.mp4,
// one plain grey 1280x720 frame, beside these classes on the tests' class path), and the upload
// URL of serverinfo (/upload), which keeps each upload in StandInData.uploads and answers with its
// id, as com.mivevex.shared.network.data.UploadModule parses it.
package standin.api;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;

import javax.imageio.ImageIO;

import static standin.api.StandInServer.obj;

public class StandInMedia {

    private static final int RATE = 8000;

    /** The app's image formats (imager.model.ImageFormat): the id an image name ends with, to width and height. */
    private static final Map<Integer, int[]> FORMATS = Map.ofEntries(
            Map.entry(1, new int[] {2000, 2000}), Map.entry(10, new int[] {1200, 1200}),
            Map.entry(16, new int[] {700, 700}), Map.entry(2, new int[] {350, 350}),
            Map.entry(9, new int[] {210, 210}), Map.entry(3, new int[] {100, 100}),
            Map.entry(20, new int[] {1024, 1024}), Map.entry(25, new int[] {700, 700}),
            Map.entry(23, new int[] {300, 300}), Map.entry(21, new int[] {180, 180}),
            Map.entry(36, new int[] {400, 300}), Map.entry(38, new int[] {144, 108}),
            Map.entry(200, new int[] {1125, 420}), Map.entry(204, new int[] {960, 360}),
            Map.entry(205, new int[] {640, 240}), Map.entry(206, new int[] {480, 180}),
            Map.entry(207, new int[] {320, 120}));

    /** A binary answer: its content type and bytes. */
    public static class Bytes {
        public final String type;
        public final byte[] body;

        Bytes(String type, byte[] body) {
            this.type = type;
            this.body = body;
        }
    }

    static Object route(StandInData d, String baseUrl, String path, Map<String, String> p) {
        if (path.startsWith("/stream/t") && d.tracks.containsKey(id(path, 9))) {
            return new Bytes("audio/wav", wav(id(path, 9)));
        }
        if (path.startsWith("/stream/")) {
            for (StandInData.Episode e : d.episodes) {
                if (e.id == id(path, 8)) {
                    return new Bytes("audio/wav", wav(e.id));
                }
            }
            return null;
        }
        if (path.startsWith("/img/")) {
            int[] size = FORMATS.get((int) id(path.replaceFirst("\\.jpg$", ""), path.lastIndexOf('_') + 1));
            return size == null ? null : new Bytes("image/jpeg", placeholder(size[0], size[1]));
        }
        for (StandInData.Message m : d.messages.values()) {
            if (path.equals("/" + m.videoUrl)) {
                return new Bytes("video/mp4", video());
            }
        }
        if (path.equals("/upload") && p.containsKey("upload")) {
            d.uploads.add(p.get("upload"));
            String id = String.valueOf(d.uploads.size());
            return obj("id", id, "hash", Integer.toHexString(p.get("upload").hashCode()), "name", "upload" + id,
                    "server", baseUrl);
        }
        return null;
    }

    private static long id(String path, int from) {
        try {
            return Long.parseLong(path.substring(from));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** One second of 16-bit mono PCM: a sine tone whose pitch follows the id. */
    static byte[] wav(long id) {
        double hz = 220 + (id % 24) * 20;
        ByteBuffer b = ByteBuffer.allocate(44 + RATE * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + RATE * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(RATE * 2);
        for (int i = 0; i < RATE; i++) {
            b.putShort((short) (8000 * Math.sin(2 * Math.PI * hz * i / RATE)));
        }
        return b.array();
    }

    /** The placeholder video, read from the class path. */
    private static byte[] video() {
        try (java.io.InputStream in = StandInMedia.class.getResourceAsStream("placeholder-video.mp4")) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static byte[] placeholder(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(Color.GRAY);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
