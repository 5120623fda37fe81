// Stand-in for overscroll-decor: overscroll callback (state 0 idle, 1/2 drag at start/end, 3 bounce back); see README.
package me.everything.android.ui.overscroll;

public interface IOverScrollUpdateListener {
    void onOverScrollUpdate(IOverScrollDecor decor, int state, float offset);
}
