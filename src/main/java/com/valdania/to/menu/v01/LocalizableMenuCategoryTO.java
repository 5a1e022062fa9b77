/*
 * Menu category tree that JAXB maps to and from XML by field access. Each category holds localized
 * name and description messages, a display order, an active flag, nested sub-categories and menu
 * items. The id and presentation id stay out of the XML. Sub-categories and items live in sorted
 * sets, so their order comes from compareTo, which uses the id-based equals.
 */
package com.valdania.to.menu.v01;

import com.valdania.to.ValdaniaTO;
import com.valdania.to.operator.v01.MessageTO;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "menuCategory")
@XmlType(propOrder = {"nameMessage", "descriptionMessage", "order", "active", "subCategories", "menuItems"})
public class LocalizableMenuCategoryTO implements ValdaniaTO, Comparable<LocalizableMenuCategoryTO> {

    // Excluded from XML, so a category read from XML has a null id and, by equals, never matches
    // another instance.
    @XmlTransient
    protected Long id;
    protected Long order;
    protected Boolean active;

    // Written as one subCategories element wrapping a menuCategory element per child, so the tree
    // nests to any depth.
    @XmlElementWrapper(name = "subCategories")
    @XmlElement(name = "menuCategory")
    protected SortedSet<LocalizableMenuCategoryTO> subCategories;

    @XmlElementWrapper(name = "menuItems")
    @XmlElement(name = "menuItem")
    protected SortedSet<LocalizableMenuItemTO> menuItems;

    // The localized name is written under the element localizedNames rather than under the field
    // name.
    @XmlElement(name = "localizedNames")
    protected MessageTO nameMessage;
    @XmlElement(name = "localizedDescriptions")
    protected MessageTO descriptionMessage;

    @XmlTransient
    protected Long presentationId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public SortedSet<LocalizableMenuCategoryTO> getSubCategories() {
        return subCategories;
    }

    public void setSubCategories(SortedSet<LocalizableMenuCategoryTO> subCategories) {
        this.subCategories = subCategories;
    }

    public SortedSet<LocalizableMenuItemTO> getMenuItems() {
        return menuItems;
    }

    public void setMenuItems(SortedSet<LocalizableMenuItemTO> menuItems) {
        this.menuItems = menuItems;
    }

    public MessageTO getNameMessage() {
        return nameMessage;
    }

    public void setNameMessage(MessageTO nameMessage) {
        this.nameMessage = nameMessage;
    }

    public MessageTO getDescriptionMessage() {
        return descriptionMessage;
    }

    public void setDescriptionMessage(MessageTO descriptionMessage) {
        this.descriptionMessage = descriptionMessage;
    }

    public Long getPresentationId() {
        return presentationId;
    }

    public void setPresentationId(Long presentationId) {
        this.presentationId = presentationId;
    }

    // Returns 0 only when equals holds. Otherwise it orders by ascending order value, so orders 1
    // and 2 give a negative result. When either order is null, or both orders are equal, it
    // returns -1, so two distinct categories with equal or missing order both stay in a sorted set
    // instead of one replacing the other.
    public int compareTo(LocalizableMenuCategoryTO o) {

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
                LocalizableMenuCategoryTO other = (LocalizableMenuCategoryTO) o;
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
        // The hash comes from the id alone, matching equals. Every instance with a null id hashes
        // to 0.
        result = 31 * result + (id != null ? id.hashCode() : 0);
        return result;
    }
}
