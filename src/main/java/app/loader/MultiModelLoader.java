/*
 * Combines several Glide model loaders into one. buildLoadData asks every loader that handles the
 * model for its load data and wraps their fetchers in a MultiFetcher that tries them in list
 * order. The MultiFetcher registers itself as each fetcher's callback, so onDataReady and
 * onLoadFailed move it to the next fetcher until one succeeds or all fail. Meanwhile currentIndex
 * marks the fetcher that is running. Lists of errors are borrowed from a shared pool in loadData
 * and given back in cleanup.
 */
package app.loader;

import androidx.annotation.NonNull;
import androidx.core.util.Pools.Pool;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.util.Preconditions;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link ModelLoader} over several loaders: it handles a model that any of them handles, and its
 * load data fetches from each handling loader in turn until one delivers data.
 *
 * @param <Model> The type of the model.
 * @param <Data>  The type of the data.
 */
public class MultiModelLoader<Model, Data> implements ModelLoader<Model, Data> {

  /**
   * Order matters: it sets the fetch order and decides which loader's key names the combined load.
   */
  private final List<ModelLoader<Model, Data>> modelLoaders;
  private final Pool<List<Throwable>> throwableListPool;

  public MultiModelLoader(
      @NonNull List<ModelLoader<Model, Data>> modelLoaders,
      @NonNull Pool<List<Throwable>> throwableListPool) {
    this.modelLoaders = modelLoaders;
    this.throwableListPool = throwableListPool;
  }

  @Override
  public LoadData<Data> buildLoadData(
      @NonNull Model model, int width, int height, @NonNull Options options) {
    Key sourceKey = null;
    List<Key> alternateKeys = new ArrayList<>();
    // Example: with three loaders where the first does not handle the model and the second returns
    // null, only the third's fetcher is kept and its key names the load.
    List<DataFetcher<Data>> fetchers = new ArrayList<>(modelLoaders.size());
    for (ModelLoader<Model, Data> modelLoader : modelLoaders) {
      if (modelLoader.handles(model)) {
        LoadData<Data> loadData = modelLoader.buildLoadData(model, width, height, options);
        if (loadData != null) {
          // The first loader's key names the load; the others' alternate keys are kept.
          if (sourceKey == null) {
            sourceKey = loadData.sourceKey;
          }
          alternateKeys.addAll(loadData.alternateKeys);
          fetchers.add(loadData.fetcher);
        }
      }
    }
    // Null tells Glide that no loader can load this model, so a MultiFetcher is never built with
    // an empty list, which its constructor rejects.
    if (fetchers.isEmpty() || sourceKey == null) {
      return null;
    }
    return new LoadData<>(sourceKey, alternateKeys, new MultiFetcher<>(fetchers, throwableListPool));
  }

  @Override
  public boolean handles(@NonNull Model model) {
    for (ModelLoader<Model, Data> modelLoader : modelLoaders) {
      if (modelLoader.handles(model)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public String toString() {
    return "MultiModelLoader{modelLoaders=" + modelLoaders + '}';
  }

  /**
   * Runs the fetchers one after another: the first that delivers non-null data ends the load;
   * the failures are gathered, and when every fetcher has failed they are reported together.
   */
  static class MultiFetcher<Data> implements DataFetcher<Data>, DataFetcher.DataCallback<Data> {

    private final List<DataFetcher<Data>> fetchers;
    private final Pool<List<Throwable>> throwableListPool;
    /**
     * Index of the fetcher now loading. It only grows, and cleanup uses it to find every fetcher
     * that was started.
     */
    private int currentIndex;
    private Priority priority;
    private DataCallback<? super Data> callback;
    private List<Throwable> exceptions;
    /**
     * Set by cancel and never cleared, so a result after cancelling neither starts another fetcher
     * nor reaches the callback.
     */
    private boolean isCancelled;

    MultiFetcher(
        @NonNull List<DataFetcher<Data>> fetchers,
        @NonNull Pool<List<Throwable>> throwableListPool) {
      this.throwableListPool = throwableListPool;
      Preconditions.checkNotEmpty(fetchers);
      this.fetchers = fetchers;
      currentIndex = 0;
    }

    @Override
    public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super Data> callback) {
      this.priority = priority;
      this.callback = callback;
      exceptions = throwableListPool.acquire();
      if (exceptions == null) {
        exceptions = new ArrayList<>();
      }
      // The fetcher reports back to this object, not to the caller's callback.
      fetchers.get(currentIndex).loadData(priority, this);

      // A cancel that came while the fetcher was starting reaches it now.
      if (isCancelled) {
        cancel();
      }
    }

    @Override
    public void cleanup() {
      if (exceptions != null) {
        exceptions.clear();
        throwableListPool.release(exceptions);
      }
      exceptions = null;
      // Every fetcher started so far, the current one last, may hold resources.
      for (int i = 0; i <= currentIndex && i < fetchers.size(); i++) {
        fetchers.get(i).cleanup();
      }
    }

    @Override
    public void cancel() {
      isCancelled = true;
      fetchers.get(currentIndex).cancel();
    }

    @NonNull
    @Override
    public Class<Data> getDataClass() {
      return fetchers.get(0).getDataClass();
    }

    @NonNull
    @Override
    public DataSource getDataSource() {
      // Reports the source of whichever fetcher is current, which after a success is the one that
      // delivered.
      return fetchers.get(currentIndex).getDataSource();
    }

    @Override
    public void onDataReady(Data data) {
      if (data != null) {
        callback.onDataReady(data);
      } else {
        // Null data counts as a miss without an error, so nothing is added to the exception list.
        startNextOrFail();
      }
    }

    @Override
    public void onLoadFailed(@NonNull Exception e) {
      Preconditions.checkNotNull(exceptions).add(e);
      startNextOrFail();
    }

    private void startNextOrFail() {
      if (isCancelled) {
        return;
      }

      if (currentIndex < fetchers.size() - 1) {
        currentIndex++;
        fetchers.get(currentIndex).loadData(priority, this);
      } else {
        Preconditions.checkNotNull(exceptions);
        // The exceptions are copied because cleanup clears the pooled list and returns it to the
        // pool.
        callback.onLoadFailed(new GlideException("Fetch failed", new ArrayList<>(exceptions)));
      }
    }
  }
}
