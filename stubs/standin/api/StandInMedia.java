// Stand-in web API, media: the audio of each track and radio episode (/stream/t<track id>,
// /stream/<episode id>) as a short WAV tone made for it, a plain grey placeholder JPEG for every
// image (/img/*), and the upload URL of serverinfo (/upload), which keeps each upload in
// StandInData.uploads and answers with its id, as com.mivevex.shared.network.data.UploadModule
// parses it.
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
            return new Bytes("image/jpeg", placeholder());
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

    private static byte[] placeholder() {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(Color.GRAY);
        g.fillRect(0, 0, 64, 64);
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
