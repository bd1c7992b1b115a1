package com.zalberio.graphics.image;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Encodes images in the formats the map image handler serves.
 */
public class ImageUtil
{
    /**
     * Sets whether javax.imageio caches streams in temporary files.
     *
     * @param useCache true to cache in files, false to cache in memory
     */
    public static void setUseImageIOCache(boolean useCache)
    {
        ImageIO.setUseCache(useCache);
    }

    /**
     * Writes an image as a GIF.
     *
     * @param out where to write
     * @param image the image
     * @param transparentColor the colour written as transparent, or null for none
     * @throws IOException if writing fails
     */
    public static void toStreamAsGif(OutputStream out, BufferedImage image, Color transparentColor)
        throws IOException
    {
        BufferedImage gif = image;
        if (transparentColor != null)
        {
            int transparent = transparentColor.getRGB() & 0xFFFFFF;
            gif = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < image.getHeight(); y++)
            {
                for (int x = 0; x < image.getWidth(); x++)
                {
                    int rgb = image.getRGB(x, y);
                    gif.setRGB(x, y, (rgb & 0xFFFFFF) == transparent ? 0 : rgb);
                }
            }
        }
        write(out, gif, "image/gif");
    }

    /**
     * Writes an image as a black and white WBMP. A pixel is white when its
     * brightness (0 to 255) is above the threshold; with dithering the
     * rounding error of each pixel is spread over its neighbours
     * (Floyd-Steinberg), so that grey areas become patterns.
     *
     * @param out where to write
     * @param image the image
     * @param type 0 to apply the threshold alone, any other value to dither
     * @param threshold the brightness above which a pixel is white
     * @throws IOException if writing fails
     */
    public static void toStreamAsWbmp(OutputStream out, BufferedImage image, int type, int threshold)
        throws IOException
    {
        int width = image.getWidth();
        int height = image.getHeight();
        float[][] grey = new float[height][width];
        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                Color c = new Color(image.getRGB(x, y));
                grey[y][x] = 0.299f * c.getRed() + 0.587f * c.getGreen() + 0.114f * c.getBlue();
            }
        }
        BufferedImage wbmp = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                boolean white = grey[y][x] > threshold;
                wbmp.setRGB(x, y, white ? 0xFFFFFFFF : 0xFF000000);
                if (type != 0)
                {
                    float error = grey[y][x] - (white ? 255 : 0);
                    spread(grey, x + 1, y, error * 7 / 16);
                    spread(grey, x - 1, y + 1, error * 3 / 16);
                    spread(grey, x, y + 1, error * 5 / 16);
                    spread(grey, x + 1, y + 1, error / 16);
                }
            }
        }
        write(out, wbmp, "image/vnd.wap.wbmp");
    }

    private static void spread(float[][] grey, int x, int y, float error)
    {
        if (y < grey.length && x >= 0 && x < grey[y].length)
        {
            grey[y][x] += error;
        }
    }

    /**
     * Writes an image as a JPEG, without its alpha channel.
     *
     * @param out where to write
     * @param image the image
     * @param quality the quality from 0 (smallest) to 100 (best)
     * @throws IOException if writing fails
     */
    public static void toStreamAsJpg(OutputStream out, BufferedImage image, int quality)
        throws IOException
    {
        ImageWriter writer = getWriter("image/jpeg");
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(quality / 100f);
        write(out, toRgb(image), writer, param);
    }

    private static BufferedImage toRgb(BufferedImage image)
    {
        BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rgb.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return rgb;
    }

    /**
     * Writes an image in any format that javax.imageio writes, without its
     * alpha channel when the format's writer cannot take the image as it is.
     *
     * @param out where to write
     * @param image the image
     * @param mimeType the MIME type of the format, for example "image/png"
     * @throws IOException if no writer knows the format, or writing fails
     */
    public static void toStreamAsMime(OutputStream out, BufferedImage image, String mimeType)
        throws IOException
    {
        write(out, image, mimeType);
    }

    private static ImageWriter getWriter(String mimeType) throws IOException
    {
        Iterator it = ImageIO.getImageWritersByMIMEType(mimeType);
        if (!it.hasNext())
        {
            throw new IOException("Unsupported image format: " + mimeType);
        }
        return (ImageWriter) it.next();
    }

    private static void write(OutputStream out, BufferedImage image, String mimeType)
        throws IOException
    {
        ImageWriter writer = getWriter(mimeType);
        boolean encodable = writer.getOriginatingProvider().canEncodeImage(image);
        write(out, encodable ? image : toRgb(image), writer, null);
    }

    private static void write(OutputStream out, BufferedImage image, ImageWriter writer, ImageWriteParam param)
        throws IOException
    {
        ImageOutputStream ios = ImageIO.createImageOutputStream(out);
        try
        {
            writer.setOutput(ios);
            writer.write(null, new IIOImage(image, null, null), param);
        }
        finally
        {
            writer.dispose();
            ios.close();
        }
    }
}
