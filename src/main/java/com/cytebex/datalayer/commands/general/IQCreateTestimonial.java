/*
 * Submits user feedback. start attaches the theme, the text and a numeric mark as data params and
 * pushes the "new-Testimonial" action. getResponseClass returns null for every action.
 */
package com.cytebex.datalayer.commands.general;

import android.content.Context;

import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.service.IQWebService;
import com.cytebex.datalayer.service.IQWebServiceProtocol;

public class IQCreateTestimonial extends IQWebService {
    
    public IQCreateTestimonial(Context cnt) {
        super(cnt);
    }

    @Override
    protected Class<? extends EntityObject> getResponseClass(String action) {
        return null;
    }
    
    public void start(String theme, String testimonial, float mark, IQWebServiceProtocol operation) {
        setProtocol(operation);
        addDataParam("theme", theme);
        addDataParam("testimonial", testimonial);
        // The mark is passed as a float; it is not turned into a string here.
        addDataParam("mark", mark);
        push("new-Testimonial");
    }
}
