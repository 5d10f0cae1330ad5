/*
 * Keeps one Resource instance per class and parameter set, creating it by reflection on first
 * request and setting it up with the app context. dispatch attaches a listener to that shared
 * instance, and removeListener detaches a listener from every instance held. Instances are never
 * removed.
 */
package analytics;

import app.core.AppContext;
import app.loader.Params;
import app.loader.Resource;
import app.loader.ResultListener;

import java.util.HashSet;
import java.util.Set;

public class ManagerRegistry {
    private final Set<Resource> managers = new HashSet<Resource>();

    private AppContext appContainer;

    public ManagerRegistry(AppContext appContainer) {
        this.appContainer = appContainer;
    }

    public Resource getOrCreate(Class<? extends Resource> managerClass, Params params) {
        // Null is treated as Params.EMPTY, so both find the same instance.
        if (params == null) {
            params = Params.EMPTY;
        }

        // Linear scan; the class must match exactly (not a subclass) and the params must be equal.
        for (Resource manager : managers) {
            if (manager.getClass() == managerClass && manager.getParams().equals(params)) {
                return manager;
            }
        }

        try {
            // Needs an accessible no-argument constructor; reflection failures are rethrown
            // unchecked.
            Resource newManager = managerClass.newInstance();
            newManager.setUp(appContainer, params);
            managers.add(newManager);
            return newManager;
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public void dispatch(Class<? extends Resource> resourceClass, Params resourceParams, ResultListener<?, ?> listener) {
        Resource resource = getOrCreate(resourceClass, resourceParams);
        resource.addListener(listener);
    }

    public void removeListener(ResultListener<?, ?> listener) {
        for (Resource manager : managers) {
            manager.removeListener(listener);
        }
    }
}
