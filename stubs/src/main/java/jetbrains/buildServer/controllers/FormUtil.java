// Stand-in for TeamCity's form helpers (the host program can't be had): request parameters are
// bound to the bean's properties of the same names.
package jetbrains.buildServer.controllers;

import java.util.Collections;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.web.bind.ServletRequestDataBinder;

public final class FormUtil {
    public static void bindFromRequest(HttpServletRequest request, Object bean) {
        new ServletRequestDataBinder(bean).bind(request);
    }

    public static void removeAllFromSession(HttpSession session, Class<?> beanClass) {
        for (String name : Collections.list(session.getAttributeNames())) {
            if (beanClass.isInstance(session.getAttribute(name))) {
                session.removeAttribute(name);
            }
        }
    }
}
