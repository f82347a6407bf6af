/*
 * Stand-in for the help card images (help.example/android/NAME): any name gets one plain PNG,
 * a grey-blue 320x180 picture (no art).
 */
package stubs.server;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

class HelpHost implements LocalServer.Host {
    @Override
    public LocalServer.Reply handle(LocalServer.Request r) throws IOException {
        if (!r.is("GET", "android/*"))
            return null;
        BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_ARGB);
        Arrays.fill(((DataBufferInt) image.getRaster().getDataBuffer()).getData(), 0xff607d8b);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new LocalServer.Reply(200, "image/png", out.toByteArray());
    }
}
