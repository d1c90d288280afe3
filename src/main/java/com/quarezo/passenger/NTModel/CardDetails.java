package com.quarezo.passenger.NTModel;

/**
 * A saved card as the backend lists it; Gson fills the fields by their JSON names.
 */
public class CardDetails {
    private String card_id;
    private String last_four;
    private String brand;
    private String selected;

    public String getCard_id() {
        return card_id;
    }

    public String getLast_four() {
        return last_four;
    }

    public String getBrand() {
        return brand;
    }

    public String getSelected() {
        return selected;
    }

    public void setSelected(String selected) {
        this.selected = selected;
    }
}
