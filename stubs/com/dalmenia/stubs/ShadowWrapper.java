package com.dalmenia.stubs;

import android.graphics.Bitmap;

import com.dalmenia.gdocwrapper.Wrapper;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in for the native binder core (libskia_android + libcore_wrapper), which can't be had
 * here: a Robolectric shadow of {@link Wrapper} that implements its private jni* methods in Java.
 * <p>
 * The binder file is a ZIP. For each document i = 0, 1, 2, ... in package order it holds an entry
 * {@code i/metadata.xml} (the document's MetaData XML, the form of BinderPackage's print ticket)
 * and its pages {@code i/1.png}, {@code i/2.png}, ... (PNG or JPEG, extension .png, .jpg or
 * .jpeg). A document's page count is its number of page images. Package order: 0 the cover
 * (metadata TargetPageWidth, TargetPageHeight, CoverColor, GUID, Title), 1 the TOC, then each tab
 * (BinderObjectType BinderContainer or BinderContainerUnfiled: GUID, CoverPageTitle,
 * CoverPageColor) with exactly one page, its divider, followed by its BinderFixedDocument
 * documents (GUID, Title, DateAdded yyyy-MM-ddTHH:mm:ss).
 * <p>
 * A plane index counts pages across all documents in package order. A page image is stretched to
 * the target page size from the cover's metadata (the page units) and sampled nearest neighbour
 * into the bitmap with getPixels/setPixels, since Robolectric's LEGACY graphics mode draws nothing
 * with Canvas and decodes no real pixels. Open binders are held in memory in a static map: the
 * loaders call in from background threads, and several Wrapper instances exist.
 */
@Implements(Wrapper.class)
public class ShadowWrapper {

    /** A binder entry: document index, then metadata.xml or the page number and extension. */
    private static final Pattern ENTRY = Pattern.compile("(\\d+)/(?:metadata\\.xml|([1-9]\\d*)\\.(png|jpg|jpeg))");

    /** Width of the thumbnail in pixels; its height keeps the page's aspect. */
    private static final int THUMBNAIL_WIDTH = 150;

    /** The documents of each open binder, by handle. Guards all binder state. */
    private static final Map<Long, List<Doc>> m_binders = new HashMap<>();

    private static long m_lastHandle = 0;

    /** One document: its metadata XML and its pages by page number (1, 2, ...). */
    private static class Doc {
        String m_metadata;
        final TreeMap<Integer, Page> m_pages = new TreeMap<>();
    }

    /** One page image: the file bytes and extension, decoded on first use. */
    private static class Page {
        final byte[] m_data;
        final String m_extension;
        int[] m_pixels;
        int m_width;
        int m_height;

        Page(byte[] data, String extension) {
            m_data = data;
            m_extension = extension;
        }

        /**
         * Decodes the image once.
         *
         * @return False if it can't be read.
         */
        synchronized boolean decode() {
            if (m_pixels == null) {
                try {
                    BufferedImage image = ImageIO.read(new ByteArrayInputStream(m_data));
                    if (image == null) {
                        return false;
                    }
                    m_width = image.getWidth();
                    m_height = image.getHeight();
                    m_pixels = image.getRGB(0, 0, m_width, m_height, null, 0, m_width);
                } catch (IOException e) {
                    return false;
                }
            }
            return true;
        }
    }

    @Implementation
    protected void jniInitGDocCore(String libPath, String tempFilesPath) {
        // Nothing to set up; GlobalApp never gets here anyway, System.loadLibrary throws first.
    }

    /**
     * Reads the whole file into memory.
     *
     * @return A new handle, or 0 for a missing or unreadable file or one that isn't a binder ZIP.
     */
    @Implementation
    protected long jniOpenBinderThreadSafe(String filename) {
        TreeMap<Integer, Doc> docs = new TreeMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(Files.readAllBytes(new File(filename).toPath())))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.isDirectory()) {
                    continue;
                }
                Matcher m = ENTRY.matcher(entry.getName());
                if (!m.matches()) {
                    return 0;
                }
                Doc doc = docs.computeIfAbsent(Integer.valueOf(m.group(1)), i -> new Doc());
                if (m.group(2) == null) {
                    doc.m_metadata = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                } else {
                    doc.m_pages.put(Integer.valueOf(m.group(2)), new Page(zip.readAllBytes(), m.group(3)));
                }
            }
        } catch (IOException e) {
            return 0;
        }
        // Documents numbered 0..n-1, each with its metadata and pages numbered 1..k.
        if (docs.isEmpty() || docs.lastKey() != docs.size() - 1) {
            return 0;
        }
        for (Doc doc : docs.values()) {
            if (doc.m_metadata == null || (!doc.m_pages.isEmpty() && doc.m_pages.lastKey() != doc.m_pages.size())) {
                return 0;
            }
        }
        synchronized (m_binders) {
            m_binders.put(++m_lastHandle, new ArrayList<>(docs.values()));
            return m_lastHandle;
        }
    }

    @Implementation
    protected void jniCloseBinderThreadSafe(long context) {
        synchronized (m_binders) {
            m_binders.remove(context);
        }
    }

    @Implementation
    protected boolean jniSaveAsThreadSafe(long context, String fullPathAndFilename) {
        synchronized (m_binders) {
            List<Doc> docs = docs(context);
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(fullPathAndFilename))) {
                for (int i = 0; i < docs.size(); i++) {
                    zip.putNextEntry(new ZipEntry(i + "/metadata.xml"));
                    zip.write(docs.get(i).m_metadata.getBytes(StandardCharsets.UTF_8));
                    for (Map.Entry<Integer, Page> page : docs.get(i).m_pages.entrySet()) {
                        zip.putNextEntry(new ZipEntry(i + "/" + page.getKey() + "." + page.getValue().m_extension));
                        zip.write(page.getValue().m_data);
                    }
                }
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }

    @Implementation
    protected boolean jniDeleteDocumentThreadSafe(long context, int docId) {
        synchronized (m_binders) {
            List<Doc> docs = docs(context);
            if (docId < 0 || docId >= docs.size()) {
                return false;
            }
            docs.remove(docId);
            return true;
        }
    }

    /**
     * Writes a PDF, each page the page image at the target page size in points.
     *
     * @param start The first document, or less than 0 for the whole binder.
     * @param end The last document; below start means start alone.
     * @param page The only page (0-based) of document start to write, or less than 0 for all.
     */
    @Implementation
    protected boolean jniShareAsPDFThreadSafe(long context, String fileName, int start, int end, int page) {
        List<Page> pages = new ArrayList<>();
        float width;
        float height;
        synchronized (m_binders) {
            List<Doc> docs = docs(context);
            width = (float) pageSize(docs, "TargetPageWidth");
            height = (float) pageSize(docs, "TargetPageHeight");
            if (start < 0) {
                for (Doc doc : docs) {
                    pages.addAll(doc.m_pages.values());
                }
            } else if (page >= 0) {
                if (!docs.get(start).m_pages.containsKey(page + 1)) {
                    return false;
                }
                pages.add(docs.get(start).m_pages.get(page + 1));
            } else {
                for (int i = start; i <= Math.max(start, end); i++) {
                    pages.addAll(docs.get(i).m_pages.values());
                }
            }
        }
        try (PDDocument pdf = new PDDocument()) {
            for (Page p : pages) {
                PDPage pdfPage = new PDPage(new PDRectangle(width, height));
                pdf.addPage(pdfPage);
                PDImageXObject image = PDImageXObject.createFromByteArray(pdf, p.m_data, "page." + p.m_extension);
                try (PDPageContentStream content = new PDPageContentStream(pdf, pdfPage)) {
                    content.drawImage(image, 0, 0, width, height);
                }
            }
            pdf.save(fileName);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Implementation
    protected int jniGetNumberOfDocumentsThreadSafe(long context) {
        synchronized (m_binders) {
            return docs(context).size();
        }
    }

    @Implementation
    protected String jniGetDocumentMetadataThreadSafe(long context, int docId) {
        synchronized (m_binders) {
            return docs(context).get(docId).m_metadata;
        }
    }

    /**
     * @return The cover page (plane 0) drawn {@link #THUMBNAIL_WIDTH} pixels wide.
     */
    @Implementation
    protected Bitmap jniGetThumbnailAsBitmapThreadSafe(long context) {
        double width;
        double height;
        synchronized (m_binders) {
            width = pageSize(docs(context), "TargetPageWidth");
            height = pageSize(docs(context), "TargetPageHeight");
        }
        Bitmap thumbnail = Bitmap.createBitmap(THUMBNAIL_WIDTH,
                (int) Math.max(1, Math.round(THUMBNAIL_WIDTH * height / width)), Bitmap.Config.ARGB_8888);
        jniDrawIntoBitmapThreadSafe(context, 0, thumbnail, 0, 0, (float) width, (float) height, 1);
        return thumbnail;
    }

    @Implementation
    protected int jniGetPageCountThreadSafe(long context, int docId) {
        synchronized (m_binders) {
            return docs(context).get(docId).m_pages.size();
        }
    }

    /**
     * Draws the area (left, top, width, height) of a page, in page units, over the whole of dest.
     * Pixels of dest that fall outside the page are left untouched; scale follows from the sizes.
     */
    @Implementation
    protected void jniDrawIntoBitmapThreadSafe(long context, int planeIndex, Bitmap dest,
                                               float left, float top, float width, float height, double scale) {
        Page page = null;
        double pageWidth;
        double pageHeight;
        synchronized (m_binders) {
            List<Doc> docs = docs(context);
            pageWidth = pageSize(docs, "TargetPageWidth");
            pageHeight = pageSize(docs, "TargetPageHeight");
            int plane = planeIndex;
            for (Doc doc : docs) {
                if (plane < doc.m_pages.size()) {
                    page = doc.m_pages.get(plane + 1);
                    break;
                }
                plane -= doc.m_pages.size();
            }
        }
        if (page == null) {
            throw new IndexOutOfBoundsException("No page at plane index " + planeIndex);
        }
        if (!page.decode()) {
            return;
        }
        int w = dest.getWidth();
        int h = dest.getHeight();
        int[] pixels = new int[w * h];
        dest.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; y++) {
            double py = top + (y + 0.5) * height / h;
            if (py < 0 || py >= pageHeight) {
                continue;
            }
            int row = Math.min(page.m_height - 1, (int) (py * page.m_height / pageHeight)) * page.m_width;
            for (int x = 0; x < w; x++) {
                double px = left + (x + 0.5) * width / w;
                if (px >= 0 && px < pageWidth) {
                    pixels[y * w + x] = page.m_pixels[row + Math.min(page.m_width - 1, (int) (px * page.m_width / pageWidth))];
                }
            }
        }
        dest.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    /** Draws the whole page into the whole of dest. */
    @Implementation
    protected void jniDrawPageIntoBitmapThreadSafe(long context, int planeIndex, Bitmap dest) {
        double width;
        double height;
        synchronized (m_binders) {
            width = pageSize(docs(context), "TargetPageWidth");
            height = pageSize(docs(context), "TargetPageHeight");
        }
        jniDrawIntoBitmapThreadSafe(context, planeIndex, dest, 0, 0, (float) width, (float) height, 1);
    }

    /**
     * Inserts a document at the given package index, with printOptions as its metadata and the
     * image files, keeping their extensions, as its pages.
     *
     * @return False if an image can't be read.
     */
    @Implementation
    protected boolean jniInsertImagesAsDocument(long context, String[] filePath, int position,
                                                int pageSizeWidth, int pageSizeHeight, String printOptions) {
        Doc doc = new Doc();
        doc.m_metadata = printOptions;
        for (String path : filePath) {
            Page page;
            try {
                page = new Page(Files.readAllBytes(new File(path).toPath()),
                        path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US));
            } catch (IOException e) {
                return false;
            }
            if (!page.decode()) {
                return false;
            }
            doc.m_pages.put(doc.m_pages.size() + 1, page);
        }
        synchronized (m_binders) {
            docs(context).add(position, doc);
        }
        return true;
    }

    /** The documents of an open binder; the caller holds the lock. */
    private static List<Doc> docs(long context) {
        List<Doc> docs = m_binders.get(context);
        if (docs == null) {
            throw new IllegalArgumentException("No open binder with handle " + context);
        }
        return docs;
    }

    /** A target page size (TargetPageWidth or TargetPageHeight) from the cover's metadata. */
    private static double pageSize(List<Doc> docs, String key) {
        Matcher m = Pattern.compile("<MetaDataKey>" + key + "</MetaDataKey>\\s*<MetaDataValues>([^<]*)<").matcher(docs.get(0).m_metadata);
        if (!m.find()) {
            throw new IllegalStateException("The cover has no " + key);
        }
        return Double.parseDouble(m.group(1).trim());
    }
}
