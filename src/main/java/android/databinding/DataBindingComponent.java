package android.databinding;

/**
 * The bindings' component interface; the app has no binding adapters that need an instance.
 */
public interface DataBindingComponent {
}
