/*
 * Holds two immutable flags for optional SQL Server functions; TransactSqlConfiguration passes it
 * to the aggregation function resolver. Because the constructor is package-private, outside code
 * sets the flags through the builder, where both start false.
 */
package com.ixdaro.database.transactsql.internal;

public class TransactSqlSupportedFeatures {
     private final boolean supportsApproxDistinctCount;

     private final boolean supportsGreatestAndLeast;

     public boolean supportsApproxDistinctCount() {
          return this.supportsApproxDistinctCount;
     }

     public boolean supportsGreatestAndLeast() {
          return this.supportsGreatestAndLeast;
     }

     TransactSqlSupportedFeatures(final boolean supportsApproxDistinctCount, final boolean supportsGreatestAndLeast) {
          this.supportsApproxDistinctCount = supportsApproxDistinctCount;
          this.supportsGreatestAndLeast = supportsGreatestAndLeast;
     }
     
     public static TransactSqlSupportedFeaturesBuilder builder() {
    	 return new TransactSqlSupportedFeaturesBuilder();
     }
     
     public static class TransactSqlSupportedFeaturesBuilder {
    	 private boolean supportsApproxDistinctCount;
    	 private boolean supportsGreatestAndLeast;
    	 
    	 TransactSqlSupportedFeaturesBuilder() {}
    	 
    	 public TransactSqlSupportedFeaturesBuilder supportsApproxDistinctCount(boolean supportsApproxDistinctCount) {
    		 this.supportsApproxDistinctCount = supportsApproxDistinctCount;
    		 return this;
    	 }
    	 
    	 public TransactSqlSupportedFeaturesBuilder supportsGreatestAndLeast(boolean supportsGreatestAndLeast) {
    		 this.supportsGreatestAndLeast = supportsGreatestAndLeast;
    		 return this;
    	 }
    	 
    	 /**
    	  * Each call copies the current flags into a new instance, so changing the builder
    	  * afterwards does not alter instances it has already built.
    	  */
    	 public TransactSqlSupportedFeatures build() {
    		 return new TransactSqlSupportedFeatures(supportsApproxDistinctCount, supportsGreatestAndLeast);
    	 }

    	 @Override
    	 public String toString() {
    		 // Reports the builder's current flag values, which may differ from any instance built
    		 // earlier.
    		 return "TransactSqlSupportedFeatures.TransactSqlSupportedFeaturesBuilder(supportsApproxDistinctCount="
    		 		+ this.supportsApproxDistinctCount + ", supportsGreatestAndLeast=" + this.supportsGreatestAndLeast + ")";
    	 }
     }
}
