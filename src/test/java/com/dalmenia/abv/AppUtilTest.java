/*
 * Checks how AppUtil copies binders into its binder directory, both from a file path and from a
 * content URI read through a ContentResolver. setUp empties the binder directory and a cache
 * folder named "sent" before each test, so every test starts with no name taken. The URI cases
 * rely on OtherApp, registered as a provider, which reports the display name from the URI's "name"
 * parameter, while Robolectric's shadow resolver supplies the three bytes read as the content.
 */
package com.dalmenia.abv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.net.Uri;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

/** Copies into My Binders: numbered names for names already there, none outside the folder. */
@RunWith(RobolectricTestRunner.class)
public class AppUtilTest {

	private File m_dir;
	private File m_sent;

	@Before
	public void setUp() throws Exception {
		// Deleting the directory first matters because the expected names depend on which names
		// already exist there.
		m_dir = new File(AppUtil.BinderDirectoryPath);
		FileUtils.deleteDirectory(m_dir);
		m_sent = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sent");
		FileUtils.deleteDirectory(m_sent);
	}

	@Test
	public void copyNumbersNamesAlreadyInMyBinders() throws Exception {
		File book = TestBinders.sample(new File(m_sent, "Book.bdrx"));
		// Each pass copies the same file again, so the first copy takes the plain name and the
		// next two take -1 and -2, each with the source's bytes.
		for (String name : new String[] { "Book.bdrx", "Book-1.bdrx", "Book-2.bdrx" }) {
			String copy = AppUtil.copyToBinderDirectory(book.getPath());
			assertEquals(new File(m_dir, name).getAbsolutePath(), copy);
			assertArrayEquals(Files.readAllBytes(book.toPath()), Files.readAllBytes(new File(copy).toPath()));
		}
		// The number of a numbered name restarts at 1.
		File fifth = TestBinders.sample(new File(m_sent, "Notes-5.bdrx"));
		assertEquals(new File(m_dir, "Notes-5.bdrx").getAbsolutePath(), AppUtil.copyToBinderDirectory(fifth.getPath()));
		assertEquals(new File(m_dir, "Notes-1.bdrx").getAbsolutePath(), AppUtil.copyToBinderDirectory(fifth.getPath()));
		// A source path that does not exist yields null instead of a file name.
		assertNull(AppUtil.copyToBinderDirectory(new File(m_sent, "Missing.bdrx").getPath()));
	}

	@Test
	public void refusesNameOutsideMyBinders() throws Exception {
		Robolectric.setupContentProvider(OtherApp.class, "com.dalmenia.abv.test");
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		Uri sent = sent(resolver, "Sent.bdrx");
		assertEquals(new File(m_dir, "Sent.bdrx").getAbsolutePath(), AppUtil.copyToBinderDirectory(resolver, sent));

		// This name climbs out of the binder directory, so the copy must be refused and x.bdrx
		// must not appear in the parent folder.
		Uri outside = sent(resolver, "../x.bdrx");
		assertNull(AppUtil.copyToBinderDirectory(resolver, outside));
		assertFalse(new File(m_dir.getParentFile(), "x.bdrx").exists());
	}

	@Test
	public void copiesSentContentThatHasNoName() throws Exception {
		// No provider answers for this URI, so there is no name to read.
		Uri unnamed = Uri.parse("content://com.dalmenia.abv.nobody/sent");
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		shadowOf(resolver).registerInputStream(unnamed, new ByteArrayInputStream(new byte[] { 1, 2, 3 }));
		File copy = new File(AppUtil.copyToBinderDirectory(resolver, unnamed));
		// Only the folder is checked, since with no name to read the chosen file name is not
		// pinned down here.
		assertEquals(m_dir.getAbsolutePath(), copy.getParent());
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(copy.toPath()));
	}

	/** A content URI of the other app, named so, with a stream to read. */
	private static Uri sent(ContentResolver resolver, String name) {
		// OtherApp.query returns the query parameter as the display name, and the stream
		// registered for this exact URI is the content that gets copied.
		Uri uri = Uri.parse("content://com.dalmenia.abv.test/sent").buildUpon().appendQueryParameter("name", name).build();
		shadowOf(resolver).registerInputStream(uri, new ByteArrayInputStream(new byte[] { 1, 2, 3 }));
		return uri;
	}
}
