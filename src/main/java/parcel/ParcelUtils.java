package parcel;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.versionedparcelable.ParcelImpl;
import androidx.versionedparcelable.VersionedParcelable;

/** Utility functions for versioned-parcelable usage. */
public abstract class ParcelUtils {
    /**
     * Only a ParcelImpl is accepted. Anything else, including null, throws
     * IllegalArgumentException.
     */
    public static VersionedParcelable unwrap( Parcelable wrapper) {
        if( ! (wrapper instanceof ParcelImpl)) {
            throw new IllegalArgumentException("Invalid parcel");
        }

        return ((ParcelImpl) wrapper).getVersionedParcel();
    }

    /**
     * Try to read a stored versioned-parcelable object.
     * Returns null if not possible to read.
     */
	public static VersionedParcelable read( Bundle bundle, String key) {
        try {
            // The stored form is nested: a Bundle under key holds the ParcelImpl under "a", as
            // written by write().
            Bundle b3 = (Bundle) bundle.getParcelable( key );
            if( b3 == null ) return null;
            // The class loader is set before the inner value is read so that the ParcelImpl can be
            // unparcelled.
            b3.setClassLoader( ParcelUtils.class.getClassLoader());
            return unwrap( b3.getParcelable( "a" ));
        }
        catch( RuntimeException e ) {
            // Any RuntimeException, such as a wrong type under key or a non-ParcelImpl value,
            // gives null instead of propagating.
            return null;
        }
    }

    /** Store a versioned-parcelable object in a bundle. */
    public static void write( Bundle bundle, String key, VersionedParcelable parcelable) {
        // A null object stores nothing and leaves any existing entry under key untouched.
        if( parcelable == null ) return;

        Bundle b2 = new Bundle();
        b2.putParcelable( "a", wrap( parcelable ));
        bundle.putParcelable( key, b2 );
    }

    /** Wrap a versioned-parcelable object. */
    public static Parcelable wrap( @NonNull VersionedParcelable parcelable ) {
        return new ParcelImpl( parcelable );
    }
}
