package uk.co.veltebex.boogiebounce.ui.routines;

import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity;

/**
 * The Cast expanded controller screen named by CastOptionsProvider.
 */
public class ExpandedControlsActivity extends ExpandedControllerActivity {
}
