/*
 * Robolectric tests of ModelLoaderRegistry, UnitModelLoader, StreamEncoder and MultiModelLoader,
 * driven through small hand-made loaders. Each test appends factories to a fresh registry, builds
 * a loader for a pair of model and data classes, then runs the returned fetcher into one shared
 * callback. That callback records delivered data and failures in two lists, which the assertions
 * read. The helpers at the bottom make loaders whose fetchers deliver or fail on demand, or that
 * refuse every model.
 */
package app.loader;

import androidx.core.util.Pools;

import com.bumptech.glide.Priority;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.engine.bitmap_recycle.LruArrayPool;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.signature.ObjectKey;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The registry builds the loaders for a model and data class; unit loader and encoder. */
@RunWith(RobolectricTestRunner.class)
public class ModelLoaderRegistryTest {

    /**
     * Gives each test its own directory, deleted afterwards, for the encoder's output file.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit creates a new instance for every test method, so entries appended in one test never
     * reach another.
     */
    private final ModelLoaderRegistry registry = new ModelLoaderRegistry(new Pools.SimplePool<List<Throwable>>(4));
    private final List<Object> delivered = new ArrayList<>();
    private final List<Exception> failed = new ArrayList<>();
    /**
     * The assertions run right after loadData, so they rely on each fetcher calling back before it
     * returns.
     */
    private final DataFetcher.DataCallback<Object> callback = new DataFetcher.DataCallback<Object>() {
        @Override
        public void onDataReady(Object data) {
            delivered.add(data);
        }

        @Override
        public void onLoadFailed(Exception e) {
            failed.add(e);
        }
    };

    @Test
    public void unitLoaderHandsBackModelAndEncoderWritesStream() throws Exception {
        // The explicit <String> type makes the factory match the String to String pair being
        // registered.
        registry.append(String.class, String.class, UnitModelLoader.UnitModelLoaderFactory.<String>get());
        ModelLoader<String, String> loader = registry.build(String.class, String.class);
        // assertSame shows that a single matching entry yields the shared unit instance itself,
        // not a wrapper.
        assertSame(UnitModelLoader.get(), loader);
        // Width, height and options do not change the result: the model becomes the key and,
        // below, the delivered data.
        ModelLoader.LoadData<String> data = loader.buildLoadData("photo.png", 10, 10, new Options());
        assertEquals(new ObjectKey("photo.png"), data.sourceKey);
        assertEquals(DataSource.LOCAL, data.fetcher.getDataSource());
        data.fetcher.loadData(Priority.NORMAL, callback);
        assertEquals(Arrays.asList("photo.png"), delivered);

        // The bytes are an arbitrary pattern, so any dropped, repeated or reordered chunk in the
        // copy makes the array comparison fail.
        byte[] bytes = new byte[150000];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 31);
        File file = folder.newFile("cache");
        // True from encode means the file now holds exactly the input bytes.
        assertTrue(new StreamEncoder(new LruArrayPool()).encode(new ByteArrayInputStream(bytes), file, new Options()));
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
        // A path beneath a regular file cannot be opened for writing, and encode must then report
        // false instead of throwing.
        assertFalse(new StreamEncoder(new LruArrayPool()).encode(new ByteArrayInputStream(bytes), new File(file, "x"), new Options()));
    }

    @Test
    public void buildThrowsWithoutLoaderAndWrapsSeveral() {
        // The only entry is for Integer, so a String model finds no match and build throws.
        registry.append(Integer.class, InputStream.class, fixed("int", null));
        try {
            registry.build(String.class, InputStream.class);
            fail("no loader handles String");
        } catch (Registry.NoModelLoaderAvailableException expected) {
        }
        // Entries for supertypes of the model and data classes match; their order is kept.
        registry.append(String.class, Object.class, fixed("first", null));
        // Two entries now match String to String, so build wraps them in a MultiModelLoader that
        // tries them in append order. The first one delivers, so "second" never appears.
        registry.append(Object.class, String.class, fixed("second", null));
        ModelLoader<String, String> multi = registry.build(String.class, String.class);
        assertTrue(multi instanceof MultiModelLoader);
        multi.buildLoadData("m", 1, 1, new Options()).fetcher.loadData(Priority.HIGH, callback);
        assertEquals(Arrays.asList("first"), delivered);
        // getDataClasses lists the data classes of the entries whose model class accepts String,
        // in append order: Object from the first entry, String from the second; the Integer entry
        // is left out.
        assertEquals(Arrays.asList(Object.class, String.class), registry.getDataClasses(String.class));
    }

    @Test
    public void nestedBuildSkipsTheEntryBeingBuilt() {
        final List<ModelLoader<String, String>> nested = new ArrayList<>();
        // This factory asks the registry for the very pair it is being built for, a recursion the
        // registry has to cut off.
        registry.append(String.class, String.class, new ModelLoaderFactory<String, String>() {
            @Override
            public ModelLoader<String, String> build(ModelLoaderRegistry r) {
                nested.add(r.build(String.class, String.class));
                return UnitModelLoader.get();
            }
        });
        // The outer build still returns whatever the factory gives.
        assertSame(UnitModelLoader.get(), registry.build(String.class, String.class));
        // The inner build, made while the entry was in progress, got a loader that handles nothing
        // and yields null load data, so the recursion stopped after one level.
        assertFalse(nested.get(0).handles("m"));
        assertNull(nested.get(0).buildLoadData("m", 1, 1, new Options()));
        // Built once, the entry is usable again.
        registry.build(String.class, String.class);
        // The factory ran again on the second build, so nested holds two loaders and built loaders
        // are not reused.
        assertEquals(2, nested.size());
    }

    @Test
    public void multiLoaderFallsThroughFetchersAndReportsAllFailures() {
        // The members, in order: one that fails, one that delivers null, one that refuses the
        // model, and one that delivers "cached".
        MultiModelLoader<Object, Object> multi = new MultiModelLoader<>(Arrays.asList(
                fetching(null, new Exception("offline")), fetching(null, null), skipping(), fetching("cached", null)),
                new Pools.SimplePool<List<Throwable>>(2));
        // Some members handle "m", so the combined loader reports that it handles it.
        assertTrue(multi.handles("m"));
        multi.buildLoadData("m", 1, 1, new Options()).fetcher.loadData(Priority.LOW, callback);
        // Only "cached" arrives: the error and the null data both make the combined fetcher move
        // on, and the refusing loader's "never" is not delivered.
        assertEquals(Arrays.asList("cached"), delivered);

        MultiModelLoader<Object, Object> failing = new MultiModelLoader<>(Arrays.asList(
                fetching(null, new Exception("a")), fetching(null, new Exception("b"))), new Pools.SimplePool<List<Throwable>>(2));
        // Both members fail, so a single GlideException reaches onLoadFailed and carries both
        // causes, "a" and "b".
        failing.buildLoadData("m", 1, 1, new Options()).fetcher.loadData(Priority.LOW, callback);
        assertEquals(2, ((GlideException) failed.get(0)).getRootCauses().size());
        // No member handles the model, so there is nothing to load and buildLoadData gives null.
        assertNull(new MultiModelLoader<>(Arrays.asList(skipping()), new Pools.SimplePool<List<Throwable>>(2))
                .buildLoadData("m", 1, 1, new Options()));
    }

    /** Builds a loader for every model whose fetcher delivers data, or fails with error when set. */
    @SuppressWarnings("unchecked")
    private static <M, D> ModelLoaderFactory<M, D> fixed(Object data, Exception error) {
        // The double cast through ModelLoader<?, ?> lets the Object-typed loader stand for any
        // model and data pair, and the lambda ignores the registry it receives.
        return r -> (ModelLoader<M, D>) (ModelLoader<?, ?>) fetching(data, error);
    }

    private static ModelLoader<Object, Object> fetching(Object data, Exception error) {
        return loader(data, error, true);
    }

    private static ModelLoader<Object, Object> skipping() {
        // "never" shows up in delivered only if a refusing loader's fetcher runs after all.
        return loader("never", null, false);
    }

    /**
     * Every fetcher keys on the model, reports REMOTE and class Object, and calls back
     * synchronously; cleanup and cancel do nothing.
     */
    private static ModelLoader<Object, Object> loader(final Object data, final Exception error, final boolean handles) {
        return new ModelLoader<Object, Object>() {
            @Override
            public LoadData<Object> buildLoadData(Object model, int width, int height, Options options) {
                return new LoadData<>(new ObjectKey(model), new DataFetcher<Object>() {
                    @Override
                    public void loadData(Priority priority, DataCallback<? super Object> cb) {
                        // The error is checked first, so fetching(x, e) always fails whatever x
                        // is.
                        if (error != null) cb.onLoadFailed(error);
                        else cb.onDataReady(data);
                    }

                    @Override
                    public void cleanup() {
                    }

                    @Override
                    public void cancel() {
                    }

                    @Override
                    public Class<Object> getDataClass() {
                        return Object.class;
                    }

                    @Override
                    public DataSource getDataSource() {
                        return DataSource.REMOTE;
                    }
                });
            }

            @Override
            public boolean handles(Object model) {
                return handles;
            }
        };
    }
}
