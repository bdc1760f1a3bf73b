/*
 * Describes what a tap hit in the model: the decoded collision kind, the hit point in normalized
 * coordinates, the id of the object hit, which edit operations it allows, and how many bodies and
 * wires are selected. The two constructors differ only in attaching a Dimension; the first leaves
 * dimension null. collisionType and dimension are the only fields that are not final, so they can
 * be reassigned after construction.
 */
package com.evrinex.formIt.core.nativeStructs;

import com.evrinex.formIt.util.Logger;

public class TapData {
    public final int id;
    public CollisionType collisionType;
    public final boolean canPaste;
    public final boolean canBeCut;
    public final boolean canRotate;
    public final boolean canBeCopied;
    public final boolean canBeJoined;
    public final boolean canChangeMaterial;
    public final boolean canBeMoved;
    public final boolean canEdgeBeDeleted;
    public final double normalizedColPosX;
    public final double normalizedColPosY;
    public final int numBodiesSelected;
    public final int numWiresSelected;
    public Dimension dimension;

    /**
     * The argument order differs from the field order: the flags come as joined, cut, rotate,
     * material, copy, paste, move, edge delete. Swapping two booleans would still compile, so keep
     * callers in this order.
     */
    public TapData(int aCollisionType, double aNormalizedColPosX, double aNormalizedColPosY,
                   int aID, boolean aCanBeJoined, boolean aCanBeCut, boolean aCanRotate,
                   boolean aCanChangeMaterial, boolean aCanBeCopied, boolean aCanPaste, boolean aCanBeMoved,
                   boolean aCanEdgeBeDeleted, int aNumBodiesSelected, int aNumWiresSelected) {
        collisionType = CollisionType.collisionTypeWithInt(aCollisionType);
        normalizedColPosX = aNormalizedColPosX;
        normalizedColPosY = aNormalizedColPosY;
        id = aID;
        canBeJoined = aCanBeJoined;
        canBeCut = aCanBeCut;
        canRotate = aCanRotate;
        canChangeMaterial = aCanChangeMaterial;
        canBeCopied = aCanBeCopied;
        canPaste = aCanPaste;
        canBeMoved = aCanBeMoved;
        canEdgeBeDeleted = aCanEdgeBeDeleted;
        numBodiesSelected = aNumBodiesSelected;
        numWiresSelected = aNumWiresSelected;
    }

    public TapData(int aCollisionType, double aNormalizedColPosX, double aNormalizedColPosY,
                   int aID, boolean aCanBeJoined, boolean aCanBeCut, boolean aCanRotate,
                   boolean aCanChangeMaterial, boolean aCanBeCopied, boolean aCanPaste, boolean aCanBeMoved,
                   boolean aCanEdgeBeDeleted, int aNumBodiesSelected, int aNumWiresSelected, Dimension dimension) {
        // Same as the first constructor but also stores the given Dimension, which the constructor
        // does not check for null.
        collisionType = CollisionType.collisionTypeWithInt(aCollisionType);
        normalizedColPosX = aNormalizedColPosX;
        normalizedColPosY = aNormalizedColPosY;
        id = aID;
        canBeJoined = aCanBeJoined;
        canBeCut = aCanBeCut;
        canRotate = aCanRotate;
        canChangeMaterial = aCanChangeMaterial;
        canBeCopied = aCanBeCopied;
        canPaste = aCanPaste;
        canBeMoved = aCanBeMoved;
        canEdgeBeDeleted = aCanEdgeBeDeleted;
        numBodiesSelected = aNumBodiesSelected;
        numWiresSelected = aNumWiresSelected;
        this.dimension = dimension;
    }


    public enum CollisionType {

        BODY(0x0),
        FACE(0x1),
        EDGE(0x2),
        IMAGE_LAYER(0x3),
        DIMENSION(0x4),
        NONE(0x5);
        private int type;

        private CollisionType(int aType) {
            type = aType;
        }

        /**
         * Unlike the other decoders, an unknown code is logged with its value before the assert
         * and then yields NONE; for example, 7 logs "Trying to generate a CollisionType with 7".
         */
        public static CollisionType collisionTypeWithInt(int aInt) {
            CollisionType colType;
            switch (aInt) {
                case 0x0:
                    colType = BODY;
                    break;
                case 0x1:
                    colType = FACE;
                    break;
                case 0x2:
                    colType = EDGE;
                    break;
                case 0x3:
                    colType = IMAGE_LAYER;
                    break;
                case 0x4:
                    colType = DIMENSION;
                    break;
                case 0x5:
                    colType = NONE;
                    break;
                default:
                    Logger.error(String.format("Trying to generate a CollisionType with %d", aInt));
                    assert false;
                    colType = NONE;
                    break;
            }
            return colType;
        }

        /**
         * Returns the native code, so collisionTypeWithInt(t.getAsInt()) gives back t for every
         * constant.
         */
        public int getAsInt() {
            return type;
        }
    }
}
