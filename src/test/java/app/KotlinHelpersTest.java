package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.NoSuchFileException;

import kotlin.streams.jdk8.ApiModelOutline0Kt;

import org.junit.Test;

/**
 * The Kotlin helpers that need no Android object. Robolectric loads the kotlin.* package outside
 * its sandbox, so the three that take Android or Titanium objects cannot meet them in a test.
 */
public class KotlinHelpersTest {

	@Test
	public void helpersRunOnThisSdk() {
		ApiModelOutline0Kt.noOp();
		assertEquals("[a,b]", ApiModelOutline0Kt.newStringJoiner(",", "[", "]").add("a").add("b").toString());
		assertTrue(ApiModelOutline0Kt.newNoSuchFileException("f", null, null) instanceof NoSuchFileException);
		assertEquals("f", ApiModelOutline0Kt.newFileSystemException("f", "g", "r").getFile());
		assertTrue(ApiModelOutline0Kt.newCompletableFuture().complete("x"));
	}
}
