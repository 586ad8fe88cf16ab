package androidx.databinding;

/**
 * The data binding compiler generates this interface for each app; the bindings here bind no
 * adapters, so it stays empty.
 */
public interface DataBindingComponent {
}
