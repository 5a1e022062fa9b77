/*
 * Menu item mapped to and from XML by JAXB field access. It holds localized names and short and
 * long descriptions, price with currency, amount with measure units, display order, an active flag
 * and an exported JPEG image. Database id, UUID, image id, update image bytes and presentation id
 * are kept out of the XML. Equality, hashing and ordering follow the same id-based rules as
 * LocalizableMenuCategoryTO, so items sit in a category's sorted set by ascending order.
 */
package com.valdania.to.menu.v01;

import com.valdania.to.ValdaniaTO;
import com.valdania.to.operator.v01.MessageTO;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlMimeType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "menuItem")
@XmlType(propOrder = {"nameMessage", "shortDescriptionMessage", "longDescriptionMessage", "price", "currency",
        "amount","measureUnits", "order", "active", "imageContentForExport"})
public class LocalizableMenuItemTO implements ValdaniaTO, Comparable<LocalizableMenuItemTO> {

    @XmlTransient
    protected Long id;
    // Transient, so it is neither written to nor read from XML.
    @XmlTransient
    protected String UUID;
    @XmlElement
    protected BigDecimal price;
    @XmlElement
    protected String currency;
    @XmlElement
    protected BigDecimal amount;
    @XmlElement
    protected String measureUnits;
    @XmlElement
    protected Long order;
    @XmlElement
    protected Boolean active;

    @XmlElement(name = "localizedNames")
    protected MessageTO nameMessage;
    @XmlElement(name = "localizedShortDescriptions")
    protected MessageTO shortDescriptionMessage;
    @XmlElement(name = "localizedLongDescriptions")
    protected MessageTO longDescriptionMessage;

    @XmlTransient
    protected Long imageId;
    // New image bytes for an update; unlike imageContentForExport, these are never written to XML.
    @XmlTransient
    protected byte[] imageContentForUpdate;
    // Marshalled as a binary image element tagged with the JPEG MIME type.
    @XmlElement(name = "image")
    @XmlMimeType("image/jpeg")
    protected byte[] imageContentForExport;

    @XmlTransient
    protected Long presentationId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUUID() {
        return UUID;
    }

    public void setUUID(String UUID) {
        this.UUID = UUID;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getMeasureUnits() {
        return measureUnits;
    }

    public void setMeasureUnits(String measureUnits) {
        this.measureUnits = measureUnits;
    }

    public Long getOrder() {
        return order;
    }

    public void setOrder(Long order) {
        this.order = order;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public MessageTO getNameMessage() {
        return nameMessage;
    }

    public void setNameMessage(MessageTO nameMessage) {
        this.nameMessage = nameMessage;
    }

    public MessageTO getShortDescriptionMessage() {
        return shortDescriptionMessage;
    }

    public void setShortDescriptionMessage(MessageTO shortDescriptionMessage) {
        this.shortDescriptionMessage = shortDescriptionMessage;
    }

    public MessageTO getLongDescriptionMessage() {
        return longDescriptionMessage;
    }

    public void setLongDescriptionMessage(MessageTO longDescriptionMessage) {
        this.longDescriptionMessage = longDescriptionMessage;
    }

    public Long getImageId() {
        return imageId;
    }

    public void setImageId(Long imageId) {
        this.imageId = imageId;
    }

    public byte[] getImageContentForUpdate() {
        return imageContentForUpdate;
    }

    // Stores a clone of a non-null array, so later writes to the caller's array do not change the
    // item, and null stays null. The getter hands back the held array itself.
    public void setImageContentForUpdate(byte[] imageContentForUpdate) {
        if (imageContentForUpdate != null) {
            this.imageContentForUpdate = imageContentForUpdate.clone();
        } else {
            this.imageContentForUpdate = imageContentForUpdate;
        }
    }

    public Long getPresentationId() {
        return presentationId;
    }

    public void setPresentationId(Long presentationId) {
        this.presentationId = presentationId;
    }

    public byte[] getImageContentForExport() {
        return imageContentForExport;
    }

    // Unlike the update image, this keeps the caller's array without copying.
    public void setImageContentForExport(byte[] imageContentForExport) {
        this.imageContentForExport = imageContentForExport;
    }

    // Returns 0 only when equals holds; otherwise it sorts by ascending order, so order 3 before
    // order 5 gives a negative result. A null order on either side, or equal orders, returns -1,
    // so both items stay in a sorted set.
    public int compareTo(LocalizableMenuItemTO o) {

        return equals(o) ? 0 : (getOrder() != null && o.getOrder() != null && getOrder().compareTo(o.getOrder()) != 0 ?
                getOrder().compareTo(o.getOrder()) : -1);
    }

    @Override
    public boolean equals(Object o) {
        boolean result = true;
        if (this != o) {
            if (o == null || getClass() != o.getClass()) {
                result = false;
            } else {
                LocalizableMenuItemTO other = (LocalizableMenuItemTO) o;
                // Differing ids, or an id on only one side, make the two unequal.
                if (id != null ? !id.equals(other.id) : other.id != null) {
                    result = false;
                } else if (id == null && other.id == null) {
                    result = false;
                }
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        int result = 0;
        // The hash uses only the id, matching equals. Every item with a null id hashes to 0.
        result = 31 * result + (id != null ? id.hashCode() : 0);
        return result;
    }

}
