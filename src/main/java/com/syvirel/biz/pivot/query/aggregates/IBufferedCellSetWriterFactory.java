/*
 * Creates a buffered cell set writer for one location and measure; writeEntireCache and
 * writeResult both take this factory.
 */
package com.syvirel.biz.pivot.query.aggregates;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.IBufferedCellSetWriter;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;

public interface IBufferedCellSetWriterFactory {
    IBufferedCellSetWriter createBufferedCellSetWriter(ILocation location, IMeasureMember measure);
}
