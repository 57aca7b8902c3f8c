/*
 * Holds one set of warnings as parallel lists of title, text, category, cause and validity start
 * and end, plus an id, a name and a count. Each set method for a list appends one value, so index
 * i across the lists describes one warning only if every list received values in the same order.
 * The count is stored separately and is never derived from the list sizes. The get methods return
 * the live lists, so callers' changes show here.
 */
package dmi.byvejr.vejret.data;

import java.util.ArrayList;
import java.util.List;

public class XmlData {

    private String id;
    private String name;
    private int numberWarningTexts;
    private List<String> warningTitle = new ArrayList<String>();
    private List<String> warningText = new ArrayList<String>();
    private List<String> warningCat = new ArrayList<String>();
    private List<String> warningCause = new ArrayList<String>();
    private List<String> validFrom = new ArrayList<String>();
    private List<String> validTo = new ArrayList<String>();

    public void setValidTo(String validTo) {
        this.validTo.add(validTo);
    }

    /**
     * Inserts at the given index and shifts later end times up by one, so other lists no longer
     * match by index unless they shift too. The index must lie between 0 and the current size, or
     * ArrayList throws IndexOutOfBoundsException.
     */
    public void setValidTo(String validTo, int position) {
        this.validTo.add(position, validTo);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getNumberWarningTexts() {
        return numberWarningTexts;
    }

    public List<String> getValidFrom() {
        return validFrom;
    }

    public List<String> getValidTo() {
        return validTo;
    }

    public List<String> getWarningCat() {
        return warningCat;
    }

    public List<String> getWarningCause() {
        return warningCause;
    }

    public List<String> getWarningText() {
        return warningText;
    }

    public List<String> getWarningTitle() {
        return warningTitle;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumberWarningTexts(int numberWarningTexts) {
        this.numberWarningTexts = numberWarningTexts;
    }

    public void setValidFrom(String validFrom) {
        this.validFrom.add(validFrom);
    }

    public void setWarningCat(String warningCat) {
        this.warningCat.add(warningCat);
    }

    public void setWarningCause(String warningCause) {
        this.warningCause.add(warningCause);
    }

    public void setWarningText(String warningText) {
        this.warningText.add(warningText);
    }

    public void setWarningTitle(String warningTitle) {
        this.warningTitle.add(warningTitle);
    }
}
