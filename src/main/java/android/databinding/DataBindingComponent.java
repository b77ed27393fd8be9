package android.databinding;

/**
 * The component that DataBindingUtil and ViewDataBinding pass around. No binding of this app uses
 * instance binding adapters, so it declares nothing.
 */
public interface DataBindingComponent {
}
