/*
 * Groups the localized variants of one text under a single id for XML binding. Because JAXB binds
 * the fields directly here, the id is left out of the XML. Each item of the collection is written
 * as its own repeated localizedMessage element.
 */
package com.valdania.to.operator.v01;

import com.valdania.to.ValdaniaTO;

import java.util.Collection;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlAccessorType(XmlAccessType.FIELD)
public class MessageTO implements ValdaniaTO {
    @XmlTransient
    private Long id;

    @XmlElement(name = "localizedMessage")
    private Collection<LocalizedMessageTO> localizedMessages;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Collection<LocalizedMessageTO> getLocalizedMessages() {
        return localizedMessages;
    }

    public void setLocalizedMessages(Collection<LocalizedMessageTO> localizedMessages) {
        this.localizedMessages = localizedMessages;
    }
}
