/*
 * Builds ViewModels for a ViewModelProvider. ExoplayerViewModel is constructed directly with no
 * arguments, and every other class falls back to NewInstanceFactory, which needs a public
 * no-argument constructor.
 */
package com.brivora.shoto.viewModels;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

/**
 * Shoto custom view model factory
 * Used to create new instances of ViewModels from ViewModelProvider.
 */

public class ShotoViewModelFactory extends ViewModelProvider.NewInstanceFactory {
    /**
     * Stored at construction; create does not read either of them.
     */
    private Application mApplication;
    private Object[] mParams;

    public ShotoViewModelFactory(@NonNull Application application, Object ... params) {
        mApplication = application;
        mParams = params;
    }

    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // This compares exact classes, so a subclass of ExoplayerViewModel goes to the fallback.
        if (modelClass == ExoplayerViewModel.class) {
            //noinspection unchecked
            return (T) new ExoplayerViewModel();
        }
        return super.create(modelClass);
    }
}
