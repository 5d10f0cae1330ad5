/*
 * Handles the image loads of one story. Each successful load writes its bytes into the image cache
 * and counts toward completion. The first error removes the story from the library index, deletes
 * its stored file and runs the optional failure callback. touchFile rewrites the story's JSON but
 * keeps the file's previous modification time.
 */
package app.billing;

import android.util.Log;

import analytics.ManagerRegistry;
import analytics.StoryLibrary;
import app.loader.MultiSourceLoader;
import app.loader.ResultListener;
import com.dorlero.farfaria.data.json.Story;
import image.cache.ImageSource;
import image.cache.ImageSourceChain;

import java.io.File;

public class CacheStoreTask implements ResultListener<MultiSourceLoader, ImageSourceChain> {
	private final Story source;
	private final ManagerRegistry store;
	private boolean failed = false;
	private boolean complete = false;
	/**
	 * A value of -1 stands for no expected total; complete becomes true only when storedCount
	 * equals this field.
	 */
	private int expectedCount = -1;
	private int storedCount=0;
	private final ImageSource cache;
	private final StoryLibrary cacheIndex;
	private final Runnable onFailure;

	public CacheStoreTask(Story latestStory, ImageSource cache, ManagerRegistry imageManager, StoryLibrary cacheIndex, Runnable onFailure) {
		this.source = latestStory;
		this.cache = cache;
		this.store = imageManager;
		this.cacheIndex = cacheIndex;
		this.onFailure = onFailure;
	}

	public void touchFile() {
		File dataFile = cacheIndex.getStoryFile(source);
		// Only an existing file is rewritten. Its timestamp is read before writing and restored
		// afterwards, so the content changes but the modification time does not.
		if (dataFile.exists()) {
			long lastModified = dataFile.lastModified();
			FileUtils.writeString(dataFile, source.getJson());
			dataFile.setLastModified(lastModified);
		}
	}

	@Override
	public void onSuccess(MultiSourceLoader sender, ImageSourceChain content) {
		cache.write(sender.getAsset(), content.readBytes());
		Log.i("SSA", "Stored " + sender.getAssetId());
		// The pre-increment counts this load before the comparison; with expectedCount 3, the
		// third success sets complete.
		complete = (++storedCount == expectedCount);
	}

	@Override
	public void onError(MultiSourceLoader sender, Exception e) {
		// Only remove the Story from the index if we haven't already.
		if (failed) {
			return;
		}
		failed = true;
		cacheIndex.getStories().remove(source);
		cacheIndex.getStoryFile(source).delete();
		if (onFailure != null) {
			onFailure.run();
		}
	}
}
