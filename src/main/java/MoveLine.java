/**
 * One node of the display and update list rooted at MenuScreen.lineHead / MenuScreen.lineTail.
 *
 * Only Widget.show() creates nodes; it appends them at the tail. A node is never unlinked: hide()
 * sets disabled, and a later show() of the same widget clears it again, so each widget owns at
 * most one node for its whole life.
 */
public final class MoveLine {
    public Widget widget;
    public MoveLine next;
    public boolean disabled;

    public MoveLine(Widget widget) {
        this.widget = widget;
    }
}
