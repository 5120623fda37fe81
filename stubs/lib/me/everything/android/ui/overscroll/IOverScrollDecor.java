// Stand-in for overscroll-decor: the decorated view; see README.
package me.everything.android.ui.overscroll;

import android.view.View;

public interface IOverScrollDecor {
    View getView();
}
