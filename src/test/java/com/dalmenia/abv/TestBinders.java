package com.dalmenia.abv;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Writes binder files for the tests in the format of the native core stand-in
 * (com.dalmenia.stubs.ShadowWrapper): a ZIP with i/metadata.xml and i/1.png, i/2.png, ... for each
 * document i in package order: the cover, the TOC (1 page), then each tab (1 divider page) followed
 * by its documents. Every page is a small PNG of one solid colour, {@link #pageColor(int)} of its
 * plane index.
 */
public class TestBinders {
    /** The target page size written to the cover. */
    public static final int WIDTH = 600, HEIGHT = 800;

    /** Size of the page images in pixels. */
    private static final int IMAGE_WIDTH = 30, IMAGE_HEIGHT = 40;

    /** Metadata XML of each document, in package order. */
    private final List<String> m_metadata = new ArrayList<>();
    /** Page count of each document, in package order. */
    private final List<Integer> m_pageCounts = new ArrayList<>();

    /**
     * Starts a binder with its cover and a one-page TOC.
     *
     * @param title The binder title.
     */
    public static TestBinders create(String title) {
        TestBinders binder = new TestBinders();
        binder.add(1, metadata("TargetPageWidth", String.valueOf(WIDTH), "TargetPageHeight", String.valueOf(HEIGHT),
                "CoverColor", "#FF336699", "GUID", "guid-cover", "Title", title));
        binder.add(1, metadata("GUID", "guid-toc", "Title", "Table of Contents"));
        return binder;
    }

    /**
     * Adds a tab with its divider page; its GUID is "guid-tab-" + title.
     *
     * @param color The tab colour, e.g. "#FFCC0000".
     */
    public TestBinders tab(String title, String color) {
        return add(1, metadata("BinderObjectType", "BinderContainer", "GUID", "guid-tab-" + title,
                "CoverPageTitle", title, "CoverPageColor", color));
    }

    /**
     * Adds a document to the last tab added; its GUID is "guid-doc-" + title.
     */
    public TestBinders doc(String title, int pages) {
        return add(pages, metadata("BinderObjectType", "BinderFixedDocument", "GUID", "guid-doc-" + title,
                "Title", title, "DateAdded", "2026-01-02T03:04:05"));
    }

    /**
     * Writes the binder, creating the parent directories.
     *
     * @return file
     */
    public File write(File file) {
        file.getAbsoluteFile().getParentFile().mkdirs();
        int plane = 0;
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < m_metadata.size(); i++) {
                zip.putNextEntry(new ZipEntry(i + "/metadata.xml"));
                zip.write(m_metadata.get(i).getBytes(StandardCharsets.UTF_8));
                for (int page = 1; page <= m_pageCounts.get(i); page++) {
                    zip.putNextEntry(new ZipEntry(i + "/" + page + ".png"));
                    ImageIO.write(solid(pageColor(plane++)), "png", zip);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return file;
    }

    /**
     * @return The opaque colour (0xFFrrggbb) of the page at the given plane index.
     */
    public static int pageColor(int plane) {
        return 0xFF000000 | ((0x102030 + plane * 0x1F3D5B) & 0xFFFFFF);
    }

    /**
     * Writes the standard fixture: "Sample", tab "Alpha" with "One" (3 pages) and "Two" (2 pages),
     * tab "Beta" with "Three" (1 page). Plane indices: cover 0, TOC 1, Alpha 2, One 3-5, Two 6-7,
     * Beta 8, Three 9.
     */
    public static File sample(File file) {
        return create("Sample")
                .tab("Alpha", "#FFCC0000").doc("One", 3).doc("Two", 2)
                .tab("Beta", "#FF00AA00").doc("Three", 1)
                .write(file);
    }

    /**
     * Writes a file that starts with the encrypted binder tag (see Binder.isEncrypted).
     */
    public static File encrypted(File file) {
        ByteBuffer bytes = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(603994808666792960L).putLong(42);
        try {
            file.getAbsoluteFile().getParentFile().mkdirs();
            Files.write(file.toPath(), bytes.array());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return file;
    }

    /**
     * Writes a small image of one colour, JPEG for a .jpg or .jpeg file, PNG otherwise.
     */
    public static File image(File file, int color) {
        String name = file.getName().toLowerCase(Locale.US);
        try {
            file.getAbsoluteFile().getParentFile().mkdirs();
            ImageIO.write(solid(color), name.endsWith(".jpg") || name.endsWith(".jpeg") ? "jpeg" : "png", file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return file;
    }

    private TestBinders add(int pages, String metadata) {
        m_metadata.add(metadata);
        m_pageCounts.add(pages);
        return this;
    }

    /** MetaData XML with the given keys and values, alternating. */
    private static String metadata(String... keysAndValues) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?> <MetaData"
                + " xmlns=\"http://www.globalgraphics.com/binder/metadata/2010/10\">");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            xml.append(" <MetaDataEntry Type=\"System.String\"> <MetaDataKey>").append(keysAndValues[i])
                    .append("</MetaDataKey> <MetaDataValues>").append(keysAndValues[i + 1])
                    .append("</MetaDataValues> </MetaDataEntry>");
        }
        return xml.append(" </MetaData>").toString();
    }

    private static BufferedImage solid(int color) {
        BufferedImage image = new BufferedImage(IMAGE_WIDTH, IMAGE_HEIGHT, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[IMAGE_WIDTH * IMAGE_HEIGHT];
        Arrays.fill(pixels, color);
        image.setRGB(0, 0, IMAGE_WIDTH, IMAGE_HEIGHT, pixels, 0, IMAGE_WIDTH);
        return image;
    }
}
