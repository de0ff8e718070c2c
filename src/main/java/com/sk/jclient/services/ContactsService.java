/*
 * Answers contact commands from the script side by walking the device's contact list with one
 * shared cursor. The script is expected to send "first" to load the items, then loop on "hasMore"
 * and "next", and after each "next" read the current contact with "getFullName", "getTelephone" or
 * "getField". The cursor is a static field, so every instance of the handler shares one position
 * in the list. Failures inside the cursor are swallowed and come back as empty strings, null or
 * false rather than as exceptions.
 */
package com.sk.jclient.services;

import com.sk.jclient.ActionRequest;
import com.sk.jclient.AppController;
import com.sk.jclient.js.JsValue;

import java.util.Date;
import java.util.Enumeration;

import javax.microedition.pim.Contact;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;

public final class ContactsService implements ServiceHandler {

    /**
     * Created once when the class loads. The contact list is opened in the cursor's initializer,
     * so a failure there leaves the cursor without a list for the rest of the run.
     */
    final static ContactCursor contactCursor = new ContactCursor();
    
    public final void handle(ActionRequest request, AppController appController) {
        // Each command and its result are logged together on one line: the command is printed here
        // and the result is appended after dispatch.
        System.out.print("contactsmanager." + request.command);
        
        if("first".equals(request.command)) {
            contactCursor.loadItems();
        } else if("hasMore".equals(request.command)) {
            request.result = contactCursor.hasMore() ? JsValue.TRUE : JsValue.FALSE;
        } else if("next".equals(request.command)) {
            contactCursor.nextContact();
        } else if("getFullName".equals(request.command)) {
            request.result = toJsValue(contactCursor.fullName());
        } else if("getTelephone".equals(request.command)) {
            request.result = toJsValue(contactCursor.telephone());
        } else if("getField".equals(request.command)) {
            // Starts as an empty string, so a missing argument or any failure below still returns
            // "" instead of null.
            request.result = new JsValue("");
            if(request.args.length > 0) {
                try {
                    int field = request.args[0].toInt();
                    request.result = toJsValue(contactCursor.getField(field));
                } catch(RuntimeException e) {
                    // a bad number, or a field the contact or the list does not have: empty string
                }
            }
        } else {
            // Method not implemented, null corresponds to undefined
            request.result = null;
        }
        
        System.out.println(" = " + request.result);
    }
    
    /**
     * Maps a null from the cursor to JsValue.NULL, so the script sees null rather than a wrapped
     * string.
     */
    private static final JsValue toJsValue(String val) {
        return val == null ? JsValue.NULL : new JsValue(val);
    }
    
    public final void shutdown() {
    }

    private static final class ContactCursor{
        
        private PIM pim = PIM.getInstance();
        private PIMList pimList;
        private Enumeration items;
        private Contact contact;

        {
            try {
                // Opened read-write. If this fails, pimList stays null; loadItems then catches the
                // resulting exception and hasMore reports false.
                pimList = pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
            } catch(Exception pime) {
                pime.printStackTrace();
            }
        }
        
        /** Refresh the contact list */
        final void loadItems() {
            try {
                // Each call starts a fresh enumeration from the beginning of the list, which is
                // how "first" rewinds the cursor.
                items = pimList.items();
            } catch (Exception e) {
                items = null;
            }
        }
        
        final boolean hasMore() {
            return (items != null && items.hasMoreElements());
        }
        
        /** Move to the next contact. */
        final void nextContact() {
            try {
                // When the enumeration is exhausted or was never loaded, the exception is ignored
                // and the previous contact stays current.
                contact = (Contact) items.nextElement();
            }catch(Exception e) {
                // Ignore
            }
        }
        
        /** Returns the full name of the current contact */
        final String fullName() {
            String fullName = "";
            try {
                // The formatted name wins, and the given and family names are combined only when
                // it is empty. A missing part becomes an empty string, so given "Ann" with no
                // family name yields "Ann ".
                fullName = contact.getString(Contact.FORMATTED_NAME, 0);
            } catch (Exception e) {/* Ignore */}
            if(fullName == null || fullName.length() == 0) {
                String last = null, first = null;
                try {
                    String[] names = contact.getStringArray(Contact.NAME, 0);
                    first = names[Contact.NAME_GIVEN];
                    if(first == null) first = "";
                    last = names[Contact.NAME_FAMILY];
                    if(last == null) last = "";
                    fullName += first + " " + last;
                } catch (Exception e) {/* Ignore */}
            }
            return fullName;
        }
        
        final String telephone() {
            try {
                // Returns only the first telephone value; a missing number or no current contact
                // gives "".
                return contact.getString(Contact.TEL, 0);
            } catch(Exception e) {
                return "";
            }
        }
        
        final String getField(int field) {
            // The list reports the field's data type, which chooses how the first value is read
            // and rendered; an unsupported field throws from here.
            int dataType = pimList.getFieldDataType(field);
            String value = "";
            switch(dataType) {
                case PIMItem.BOOLEAN: 
                    // Booleans render as "Yes" or "No", dates use Date.toString, and binary data
                    // shows only its length, e.g. "Binary [12 bytes]".
                    value += contact.getBoolean(field, 0) ? "Yes" : "No";
                    break;
                case PIMItem.STRING:
                    value += contact.getString(field,0);
                    break;
                case PIMItem.DATE:
                    value += new Date(contact.getDate(field, 0)).toString();
                    break;
                case PIMItem.INT:
                    value += contact.getInt(field, 0);
                    break;
                case PIMItem.BINARY:
                    value += "Binary ["+contact.getBinary(field, 0).length+" bytes]";
                    break;

                case PIMItem.STRING_ARRAY:
                    String[] values =
                            contact.getStringArray(field, 0);
                        
                    // Each element is bracketed and the results are concatenated, so {"A","B"}
                    // becomes "[A][B]".
                    for(int i = 0; i < values.length; i++) {
                        value += "[" + values[i]+"]";
                    }
                    break;
            }
            // A data type outside the listed cases leaves the value as "".
            return value;
        }
    }
}
