/*
 * Abstract source of random int bits whose shared instance is obtained from PlatformSupport when
 * the class is initialized. Default forwards nextBits to that instance, so callers can hold
 * DEFAULT while the generator itself is chosen by the platform.
 */
package app.random;

import internal.ConstructorMarker;
import platform.PlatformSupport;

import java.io.Serializable;

public abstract class RandomSource {

   public static final Default DEFAULT = new Default(null);
   /**
    * Initialized after DEFAULT in textual order; Default's constructor never reads this field, so
    * creating DEFAULT first does no harm.
    */
   private static final RandomSource defaultRandom = PlatformSupport.IMPLEMENTATION.defaultRandom();

   public static final RandomSource getDefault() {
      return defaultRandom;
   }

   public abstract int nextBits();

   public static final class Default extends RandomSource implements Serializable {

      /**
       * The marker argument is ignored, and the constructor only delegates to the private
       * no-argument constructor.
       */
      public Default(ConstructorMarker marker) {
         this();
      }

      @Override
      public int nextBits() {
         return RandomSource.getDefault().nextBits();
      }

      private Default() {}
   }
}
