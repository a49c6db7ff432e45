// Stand-in for android.arch.lifecycle:viewmodel 1.1.1 (not served here): an owner's view models by key.
package android.arch.lifecycle;

import java.util.HashMap;
import java.util.Map;

public class ViewModelStore {

    private final Map<String, ViewModel> mViewModels = new HashMap<>();

    final void put(String key, ViewModel viewModel) {
        ViewModel old = mViewModels.put(key, viewModel);
        // Unlike the library, which clears any replaced model, this skips it when the same
        // instance is put again.
        if (old != null && old != viewModel) {
            old.onCleared();
        }
    }

    final ViewModel get(String key) {
        return mViewModels.get(key);
    }

    public final void clear() {
        for (ViewModel viewModel : mViewModels.values()) {
            viewModel.onCleared();
        }
        mViewModels.clear();
    }
}
