package com.prirator.app;

public final class Manifest {
    public static final class permission {
        /**
         * The permission name is scoped under this app's package, com.prirator.app.
         */
        public static final String C2D_MESSAGE = "com.prirator.app.permission.C2D_MESSAGE";
    }
}
