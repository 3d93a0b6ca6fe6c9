package app.loader;

import androidx.core.util.Pools.Pool;

import com.bumptech.glide.Registry;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.util.Preconditions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Contains all registered {@link ModelLoader ModelLoaders}
 * and the factories that build them.
 */
public class ModelLoaderRegistry {

  private static final MultiModelLoaderFactory defaultFactory = new MultiModelLoaderFactory();
  private static final ModelLoader<Object, Object> emptyModelLoader = new EmptyModelLoader();

  private final List<ModelLoaderEntry<?, ?>> entries = new ArrayList<>();
  /**
   * Entries whose factory is being built right now. A factory gets this registry in build() and
   * may look up loaders again, so entries here are skipped to stop endless recursion.
   */
  private final Set<ModelLoaderEntry<?, ?>> activeEntries = new HashSet<>();
  private final Pool<List<Throwable>> multiModelPool;
  private final MultiModelLoaderFactory factory;

  public ModelLoaderRegistry(Pool<List<Throwable>> throwableListPool) {
    this(throwableListPool, defaultFactory);
  }

  ModelLoaderRegistry(
      Pool<List<Throwable>> throwableListPool,
      MultiModelLoaderFactory multiModelLoaderFactory) {
    multiModelPool = throwableListPool;
    factory = multiModelLoaderFactory;
  }

  private <Model, Data> void add(
      Class<Model> modelClass,
      Class<Data> dataClass,
      ModelLoaderFactory<? extends Model, ? extends Data> factory,
      boolean append) {
    ModelLoaderEntry<Model, Data> entry = new ModelLoaderEntry<>(modelClass, dataClass, factory);
    // Appending puts the entry last; otherwise it goes to index 0 and is matched before every
    // earlier entry. List order decides the order of the loaders returned.
    entries.add(append ? entries.size() : 0, entry);
  }

  private <Model, Data> ModelLoader<Model, Data> buildModelLoader(
      ModelLoaderEntry<?, ?> entry) {
    //noinspection unchecked
    return (ModelLoader<Model, Data>) Preconditions.checkNotNull(entry.factory.build(this));
  }

  // Unchecked cast of the shared empty loader to the requested model and data types.
  @SuppressWarnings("unchecked")
  private static <Model, Data> ModelLoader<Model, Data> emptyModelLoaderOf() {
    return (ModelLoader<Model, Data>) emptyModelLoader;
  }

  synchronized <Model, Data> void append(
      Class<Model> modelClass,
      Class<Data> dataClass,
      ModelLoaderFactory<? extends Model, ? extends Data> factory) {
    add(modelClass, dataClass, factory, true /*append*/);
  }

  synchronized <Model> List<ModelLoader<Model, ?>> getModelLoaders(Class<Model> modelClass) {
    try {
      List<ModelLoader<Model, ?>> modelLoaders = new ArrayList<>();
      for (ModelLoaderEntry<?, ?> entry : entries) {
        // Skip entries that are already being built to avoid endless recursion.
        if (activeEntries.contains(entry)) {
          continue;
        }
        if (entry.handlesModel(modelClass)) {
          // The entry is marked only while its own factory builds, so nested lookups skip it, and
          // later lookups can use it again.
          activeEntries.add(entry);
          modelLoaders.add(buildModelLoader(entry));
          activeEntries.remove(entry);
        }
      }
      return modelLoaders;
    } catch (Throwable t) {
      // A failure can leave marks from this and any outer nested build, so all are dropped;
      // otherwise later calls would skip those entries for good.
      activeEntries.clear();
      throw t;
    }
  }

  /**
   * Build a ModelLoader using the registered factories that can handle the given model and data
   * classes.
   *
   * @param modelClass The class of the Model that will be loaded from (cannot be null).
   * @param dataClass  The class of the Data that whill be loaded (cannot be null).
   * @param <Model>    The type of the Model that will be loaded from (cannot be null).
   * @param <Data>     The type of the Data that will be loaded (cannot be null).
   * @return A new {@link ModelLoader} for the given Model and Data classes.
   */
  @SuppressWarnings("unchecked")
  public synchronized <Model, Data> ModelLoader<Model, Data> build(
      Class<Model> modelClass, Class<Data> dataClass) {
    try {
      List<ModelLoader<Model, Data>> loaders = new ArrayList<>();
      boolean ignoredAnyEmptyMatches = false;
      for (ModelLoaderEntry<?, ?> entry : entries) {
        // Skip entries that are already being built to avoid endless recursion.
        if (activeEntries.contains(entry)) {
          // A skipped entry counts as a possible match without checking handles(). With no other
          // match, this selects the empty loader instead of an exception.
          ignoredAnyEmptyMatches = true;
          continue;
        }
        if (entry.handles(modelClass, dataClass)) {
          activeEntries.add(entry);
          loaders.add(buildModelLoader(entry));
          activeEntries.remove(entry);
        }
      }

      final ModelLoader<Model, Data> result;
      // Several matches are wrapped in one multi loader that shares the throwable-list pool. A
      // single match is returned as is.
      if (loaders.size() > 1) {
        result = factory.build(loaders, multiModelPool);
      } else if (loaders.size() == 1) {
        result = loaders.get(0);
      } else {
        // If recursion skipped a matching entry, return the empty loader instead of throwing.
        if (ignoredAnyEmptyMatches) {
          result = emptyModelLoaderOf();
        } else {
          throw new Registry.NoModelLoaderAvailableException(modelClass, dataClass);
        }
      }
      return result;
    } catch (Throwable t) {
      activeEntries.clear();
      throw t;
    }
  }

  /**
   * Data classes of entries whose model class is the same as or a supertype of the given one, each
   * listed once, in entry order.
   */
  synchronized List<Class<?>> getDataClasses(Class<?> modelClass) {
    List<Class<?>> dataClasses = new ArrayList<>();
    for (ModelLoaderEntry<?, ?> entry : entries) {
      if (!dataClasses.contains(entry.dataClass)
          && entry.handlesModel(modelClass)) {
        dataClasses.add(entry.dataClass);
      }
    }
    return dataClasses;
  }

  /**
   * Shared loader that handles no model and returns no load data.
   */
  private static class EmptyModelLoader implements ModelLoader<Object, Object> {
    @Override
    public boolean handles(Object model) {
      return false;
    }

    @Override
    public LoadData<Object> buildLoadData(
        Object o, int width, int height, Options options) {
      return null;
    }
  }

  static class MultiModelLoaderFactory {
    public <Model, Data> MultiModelLoader<Model, Data> build(
        List<ModelLoader<Model, Data>> modelLoaders,
        Pool<List<Throwable>> throwableListPool) {
      return new MultiModelLoader<>(modelLoaders, throwableListPool);
    }
  }

  private static class ModelLoaderEntry<Model, Data> {
    private final Class<Model> modelClass;
    final Class<Data> dataClass;
    final ModelLoaderFactory<? extends Model, ? extends Data> factory;

    public ModelLoaderEntry(
        Class<Model> modelClass,
        Class<Data> dataClass,
        ModelLoaderFactory<? extends Model, ? extends Data> factory) {
      this.modelClass = modelClass;
      this.dataClass = dataClass;
      this.factory = factory;
    }

    /**
     * Both checks go toward supertypes: an entry for Object models and Object data matches a
     * String model with an InputStream data class.
     */
    public boolean handles(Class<?> modelClass, Class<?> dataClass) {
      return handlesModel(modelClass)
          && this.dataClass.isAssignableFrom(dataClass);
    }

    public boolean handlesModel(Class<?> modelClass) {
      return this.modelClass.isAssignableFrom(modelClass);
    }
  }
}
