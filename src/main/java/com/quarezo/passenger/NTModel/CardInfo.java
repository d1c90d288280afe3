package com.quarezo.passenger.NTModel;

/**
 * A saved card picked for paying: its id, brand and last four digits.
 */
public class CardInfo {
    private String cardId;
    private String cardType;
    private String lastFour;

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getLastFour() {
        return lastFour;
    }

    public void setLastFour(String lastFour) {
        this.lastFour = lastFour;
    }
}
