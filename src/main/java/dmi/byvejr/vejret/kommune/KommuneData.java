/*
 * One list entry: its name, cell id and selection flag.
 */
package dmi.byvejr.vejret.kommune;

public class KommuneData {

	/**
	 * Reserved map keys for the two fixed rows, the location row and the whole-country row, in
	 * CheckboxListAdapter.
	 */
	public static final String DIVERSE = "1";
	public static final String HELE_LANDET = "0";

	private String CellId;
	private String name;
	private boolean selected;

	public KommuneData(String name, String CellId, boolean selected) {
		super();
		this.name = name;
		this.selected = selected;
		this.CellId = CellId;
	}

	public String getCellId() {
		return CellId;
	}

	public String getName() {
		return name;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setCellId(String cellId) {
		CellId = cellId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
