package com.syvirel.biz.pivot.query.aggregates.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selsaren.agg.impl.SumFunction;
import com.selsaren.store.Types;
import com.syvirel.biz.pivot.context.subcube.impl.CubeFilter;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;
import com.syvirel.biz.pivot.impl.Location;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import org.junit.jupiter.api.Test;

class AggregatesRetrievalDescriptionTest {

	@Test
	void aDescriptionReadBackEqualsTheOneWritten() throws Exception {
		final AggregatesRetrievalDescription description = new AggregatesRetrievalDescription(new Location("AllMember\\FR"),
				CubeFilter.NO_FILTER, IAggregatedMeasure.create("quantity", "quantity.SUM", Types.TYPE_DOUBLE, new SumFunction(), null, null, null, true));
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(description);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			assertEquals(description, in.readObject());
		}
	}

}
