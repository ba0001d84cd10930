// Stand-in for the host's views plug-in module: keeps the views registrations in multibinders, like PluginModule.
package org.zennoren.plugins.views;

import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Names;

import org.graylog2.database.entities.EntityScope;
import org.graylog2.plugin.PluginModule;
import org.zennoren.plugins.views.search.db.StaticReferencedSearch;
import org.zennoren.plugins.views.search.searchtypes.events.EventQuerySearchTypeSupplier;
import org.zennoren.plugins.views.search.validation.SearchValidator;
import org.zennoren.plugins.views.search.views.ViewResolver;

public abstract class ViewsModule extends PluginModule {
    protected void addEntityScope(Class<? extends EntityScope> entityScopeClass) {
        registrations("entity_scopes").addBinding().toInstance(entityScopeClass);
    }

    protected void installViewResolver(String name, Class<? extends ViewResolver> resolverClass) {
        MapBinder.newMapBinder(binder(), new TypeLiteral<String>() {}, new TypeLiteral<Class<?>>() {}, Names.named("view_resolvers"))
                .addBinding(name).toInstance(resolverClass);
    }

    protected void addEventQuerySearchTypeSupplier(Class<? extends EventQuerySearchTypeSupplier> supplierClass) {
        registrations("event_query_search_type_suppliers").addBinding().toInstance(supplierClass);
    }

    protected void addStaticReferencedSearch(StaticReferencedSearch search) {
        Multibinder.newSetBinder(binder(), StaticReferencedSearch.class).addBinding().toInstance(search);
    }

    protected void registerSearchValidator(Class<? extends SearchValidator> validatorClass) {
        registrations("search_validators").addBinding().toInstance(validatorClass);
    }
}
