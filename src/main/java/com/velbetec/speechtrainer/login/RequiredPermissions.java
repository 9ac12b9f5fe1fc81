/*
 * Groups Android permission names into fixed sets, each set being a nested subclass, and derives
 * one shared request code from a class name.
 */
package com.velbetec.speechtrainer.login;

import java.util.Set;

public abstract class RequiredPermissions {

    /**
     * Must stay declared before ignoredRequestCode, whose initializer calls codeHolder.getClass()
     * and would hit a null reference otherwise.
     */
    public static final RequestCodeHolder codeHolder = new RequestCodeHolder();
    /**
     * String.hashCode is fixed for a given string, so the code is the same on every run; the
     * remainder lies in -176..176, and Math.abs brings it into 0..176.
     */
    private static final int ignoredRequestCode = Math.abs( (String.valueOf(codeHolder.getClass()) + ".requestCodeToBeIgnored").hashCode() % 177 );
    private final Set<String> permissions;

    /**
     * Private, so only the nested subclasses can extend this class; a repeated permission name is
     * kept once in the set.
     */
    private RequiredPermissions(String... permissions){
        this.permissions = kotlin.collections.SetsKt.setOf(permissions);
    }

    public final Set<String> getPermissions(){
        return this.permissions;
    }

    public static final int getIgnoredRequestCode() {
        return ignoredRequestCode;
    }

    public static final class AudioAndStoragePermissions extends RequiredPermissions{
        public AudioAndStoragePermissions(){
            super("android.permission.RECORD_AUDIO", "android.permission.WRITE_EXTERNAL_STORAGE");
        }
    }

    public static final class RequestCodeHolder{

        private RequestCodeHolder(){}

        public final int getRequestCode(){
            return RequiredPermissions.getIgnoredRequestCode();
        }
    }
}
