/*
 * Stand-in for Android's PdfRenderer, which does not run under Robolectric: hands on to Apache
 * PDFBox for the page count, each page's size in points, and rendering a page into the app's Bitmap
 * through the given matrix.
 */
package com.mivadex.host;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(value = PdfRenderer.class, isInAndroidSdk = false)
public class ShadowPdfRenderer {
  @RealObject private PdfRenderer realRenderer;
  private PDDocument document;

  @Implementation
  protected void __constructor__(ParcelFileDescriptor input) throws IOException {
    // The descriptor stays the caller's: it is read, not closed.
    byte[] bytes = new FileInputStream(input.getFileDescriptor()).readAllBytes();
    document = Loader.loadPDF(bytes);
  }

  @Implementation
  protected int getPageCount() {
    return document.getNumberOfPages();
  }

  @Implementation
  protected PdfRenderer.Page openPage(int index) {
    // Only the index is checked, where Android also throws IllegalStateException when another page
    // is still open or the renderer is closed.
    if (index < 0 || index >= document.getNumberOfPages()) throw new IllegalArgumentException("Invalid page index");
    return ReflectionHelpers.callConstructor(
        PdfRenderer.Page.class, ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
  }

  @Implementation
  protected void close() throws IOException {
    document.close();
  }

  @Implements(value = PdfRenderer.Page.class, isInAndroidSdk = false)
  public static class ShadowPage {
    private PDDocument document;
    private int index;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
      this.document = ((ShadowPdfRenderer) Shadow.extract(renderer)).document;
      this.index = index;
    }

    private PDRectangle box() {
      return document.getPage(index).getCropBox();
    }

    private boolean turned() {
      return document.getPage(index).getRotation() % 180 != 0;
    }

    @Implementation
    protected int getWidth() {
      return Math.round(turned() ? box().getHeight() : box().getWidth());
    }

    @Implementation
    protected int getHeight() {
      return Math.round(turned() ? box().getWidth() : box().getHeight());
    }

    /** Draws the page over the bitmap's pixels, mapping page points through the matrix. */
    @Implementation
    protected void render(Bitmap destination, Rect clip, Matrix transform, int renderMode) {
      // renderMode is ignored and nothing is checked, where Android throws
      // IllegalArgumentException for a bitmap that is not ARGB_8888, a clip outside it, a
      // non-affine matrix or an unknown mode.
      int width = destination.getWidth();
      int height = destination.getHeight();
      int[] pixels = new int[width * height];
      destination.getPixels(pixels, 0, width, 0, 0, width, height);
      BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
      image.setRGB(0, 0, width, height, pixels, 0, width);
      // PDFBox clears the page area first, so the page is drawn apart on a transparent layer.
      BufferedImage page = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
      Graphics2D graphics = page.createGraphics();
      graphics.setBackground(new Color(0, 0, 0, 0));
      graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      if (clip != null) graphics.clipRect(clip.left, clip.top, clip.width(), clip.height());
      if (transform != null) {
        float[] m = new float[9];
        transform.getValues(m);
        graphics.transform(new AffineTransform(m[0], m[3], m[1], m[4], m[2], m[5]));
      }
      try {
        new PDFRenderer(document).renderPageToGraphics(index, graphics, 1f);
      } catch (IOException error) {
        throw new IllegalStateException(error);
      } finally {
        graphics.dispose();
      }
      Graphics2D onto = image.createGraphics();
      onto.drawImage(page, 0, 0, null);
      onto.dispose();
      image.getRGB(0, 0, width, height, pixels, 0, width);
      destination.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    /**
     * Closing does nothing, where Android marks the page closed and throws IllegalStateException
     * on any later call.
     */
    @Implementation
    protected void close() {}
  }
}
