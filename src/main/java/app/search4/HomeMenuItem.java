package app.search4;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

/**
 * The toolbar's home (Up) item, handed to an activity's onOptionsItemSelected so that a screen can
 * navigate back the same way as a tap on the Up arrow. Only its id matters; it has no view, menu
 * or listener of its own.
 */
public class HomeMenuItem implements MenuItem {

    @Override public int getItemId() { return android.R.id.home; }
    @Override public int getGroupId() { return 0; }
    @Override public int getOrder() { return 0; }
    @Override public MenuItem setTitle(CharSequence title) { return this; }
    @Override public MenuItem setTitle(int title) { return this; }
    @Override public CharSequence getTitle() { return null; }
    @Override public MenuItem setTitleCondensed(CharSequence title) { return this; }
    @Override public CharSequence getTitleCondensed() { return null; }
    @Override public MenuItem setIcon(Drawable icon) { return this; }
    @Override public MenuItem setIcon(int iconRes) { return this; }
    @Override public Drawable getIcon() { return null; }
    @Override public MenuItem setIntent(Intent intent) { return this; }
    @Override public Intent getIntent() { return null; }
    @Override public MenuItem setShortcut(char numericChar, char alphaChar) { return this; }
    @Override public MenuItem setNumericShortcut(char numericChar) { return this; }
    @Override public char getNumericShortcut() { return 0; }
    @Override public MenuItem setAlphabeticShortcut(char alphaChar) { return this; }
    @Override public char getAlphabeticShortcut() { return 0; }
    @Override public MenuItem setCheckable(boolean checkable) { return this; }
    @Override public boolean isCheckable() { return false; }
    @Override public MenuItem setChecked(boolean checked) { return this; }
    @Override public boolean isChecked() { return false; }
    @Override public MenuItem setVisible(boolean visible) { return this; }
    @Override public boolean isVisible() { return true; }
    @Override public MenuItem setEnabled(boolean enabled) { return this; }
    @Override public boolean isEnabled() { return true; }
    @Override public boolean hasSubMenu() { return false; }
    @Override public SubMenu getSubMenu() { return null; }
    @Override public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener listener) { return this; }
    @Override public ContextMenu.ContextMenuInfo getMenuInfo() { return null; }
    @Override public void setShowAsAction(int actionEnum) { }
    @Override public MenuItem setShowAsActionFlags(int actionEnum) { return this; }
    @Override public MenuItem setActionView(View view) { return this; }
    @Override public MenuItem setActionView(int resId) { return this; }
    @Override public View getActionView() { return null; }
    @Override public MenuItem setActionProvider(ActionProvider actionProvider) { return this; }
    @Override public ActionProvider getActionProvider() { return null; }
    @Override public boolean expandActionView() { return false; }
    @Override public boolean collapseActionView() { return false; }
    @Override public boolean isActionViewExpanded() { return false; }
    @Override public MenuItem setOnActionExpandListener(OnActionExpandListener listener) { return this; }
}
