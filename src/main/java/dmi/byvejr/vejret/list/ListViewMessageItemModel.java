/*
 * Carries the three strings one message row shows, which ListViewMessageAdapter reads directly.
 */
package dmi.byvejr.vejret.list;

public class ListViewMessageItemModel {
    public String title;

    public String firstLine;

    public String secondLine;

    public ListViewMessageItemModel(String title, String firstLine, String secondLine) {
        this.title = title;
        this.firstLine = firstLine;
        this.secondLine = secondLine;
    }
}
