package activity;

import androidx.appcompat.widget.Toolbar;

/**
 * An activity whose fragments bring their own toolbar and hand it over on resume.
 */
public interface ToolbarActivity {
    void setToolbar(Toolbar toolbar);
}
