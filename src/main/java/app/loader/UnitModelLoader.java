package app.loader;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.signature.ObjectKey;

/**
 * A {@link ModelLoader} that loads the model as the data.
 *
 * @param <Model> The type of the model.
 */
public class UnitModelLoader<Model> implements ModelLoader<Model, Model> {
  /**
   * One shared, stateless instance; get() casts it to any model type.
   */
  private static final UnitModelLoader<?> INSTANCE = new UnitModelLoader<>();

  /** Factory for producing ModelLoaders that loads the model as the data. */
  public static class UnitModelLoaderFactory<Model>
      implements ModelLoaderFactory<Model, Model> {

    private static final UnitModelLoaderFactory<?> INSTANCE =
        new UnitModelLoaderFactory<>();

    @Deprecated
    public UnitModelLoaderFactory() { }

    /** Returns a factory that can be used to create a {@link UnitModelLoader}. */
    @SuppressWarnings("unchecked")
    public static <T> UnitModelLoaderFactory<T> get() {
      return (UnitModelLoaderFactory<T>) INSTANCE;
    }

    @Override
    public ModelLoader<Model, Model> build(ModelLoaderRegistry registry) {
      return UnitModelLoader.get();
    }
  }

  /** Returns a ModelLoader that loads the model as the data. */
  public static <T> UnitModelLoader<T> get() {
    return (UnitModelLoader<T>) INSTANCE;
  }

  @Deprecated
  public UnitModelLoader() { }

  @Override
  public LoadData<Model> buildLoadData(
      Model model, int width, int height, Options options) {
    // The model is both the source of the cache key and the data itself.
    return new LoadData<>(new ObjectKey(model), new UnitFetcher<>(model));
  }

  @Override
  public boolean handles(Model model) {
    // Every model is accepted.
    return true;
  }

  private static class UnitFetcher<Model> implements DataFetcher<Model> {
    private final Model model;

    UnitFetcher(Model model) {
      this.model = model;
    }

    @Override
    public void loadData(Priority priority, DataFetcher.DataCallback<? super Model> callback) {
      // Delivers synchronously on the calling thread. Nothing is held, so cleanup and cancel have
      // no work to do.
      callback.onDataReady(model);
    }

    @Override
    public void cleanup() {
      // Do nothing.
    }

    @Override
    public void cancel() {
      // Cannot cancel.
    }

    @Override
    public Class<Model> getDataClass() {
      // Runtime class of the model, so a null model throws a NullPointerException here.
      return (Class<Model>) model.getClass();
    }

    @Override
    public DataSource getDataSource() {
      // The data is already in memory.
      return DataSource.LOCAL;
    }
  }
}
