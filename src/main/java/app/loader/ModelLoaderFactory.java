/*
 * Declares one method, build, which uses the registry to return a loader for a fixed pair of model
 * and data types.
 */
package app.loader;

import com.bumptech.glide.load.model.ModelLoader;

/**
 * Builds the {@link ModelLoader} for one model and data class pair. A factory gets the registry
 * so that it can build the loaders it wraps.
 *
 * @param <Model> The type of the model the loaders handle.
 * @param <Data>  The type of the data the loaders produce.
 */
public interface ModelLoaderFactory<Model, Data> {

  ModelLoader<Model, Data> build(ModelLoaderRegistry registry);
}
