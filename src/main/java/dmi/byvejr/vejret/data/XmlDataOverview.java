/*
 * Holds one parsed overview record: an id and a date id as single strings, plus growing lists of
 * areas, validity times, warning texts and titles, date texts and XmlData cells. The list setters
 * append rather than replace, so each call adds one entry, and the getters hand out the live lists
 * themselves.
 */
package dmi.byvejr.vejret.data;

import java.util.ArrayList;
import java.util.List;

public class XmlDataOverview {
	
	private String id;
	private List<String> area = new ArrayList<>();
	private List<String> validFrom = new ArrayList<>();
	private List<String> validTo = new ArrayList<>();
	private List<String> warningText= new ArrayList<>();
	private List<String> warningTitle= new ArrayList<>();
	/**
	 * Stays null until setDateId is called, unlike the list fields, which start empty.
	 */
	private String dateId =null;
	private List<String> dateText=new ArrayList<>();
	private List<XmlData> cellData=new ArrayList<>();

	public List<String> getArea() {
		return area;
	}
	public List<XmlData> getCellData() {
		return cellData;
	}
	public String getDateId() {
		return dateId;
	}
	public List<String> getDateText() {
		return dateText;
	}
	public String getId() {
		return id;
	}
	public List<String> getValidFrom() {
		return validFrom;
	}
	public List<String> getValidTo() {
		return validTo;
	}
	public List<String> getWarningText() {
		return warningText;
	}
	
	public List<String> getWarningTitle() {
		return warningTitle;
	}

	/**
	 * Appends instead of overwriting: two calls leave two areas in the list, and nothing here
	 * clears it.
	 */
	public void setArea(String name) {
		this.area.add(name);
	}
	public void setCellData(XmlData cellData) {
		this.cellData.add(cellData);
	}
	public void setDateId(String dateId) {
		this.dateId = dateId;
	}
	
	public void setDateText(String dateText) {
		this.dateText.add(dateText);
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setValidFrom(String validFrom) {
		this.validFrom.add(validFrom);
	}
	public void setValidTo(String validTo) {
		this.validTo.add(validTo);
	}
	public void setWarningText(String warningText) {
		this.warningText.add(warningText);
	}
	
	public void setWarningTitle(String warningTitle) {
		this.warningTitle.add(warningTitle);
	}

}
