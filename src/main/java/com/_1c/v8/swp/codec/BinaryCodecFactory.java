package com._1c.v8.swp.codec;

import com._1c.v8.swp.internal.codec.BinaryCodecV1_0;

public final class BinaryCodecFactory implements IServiceWireCodecFactory {

    @Override
    public short getDefaultVersion() {
        // 256 is the only version createCodec accepts, so the default must stay in step with that
        // switch.
        return 256;
    }

    @Override
    public IServiceWireCodec createCodec() {
        // Same codec as createCodec(256).
        return new BinaryCodecV1_0();
    }

    @Override
    public IServiceWireCodec createCodec(short version) throws ServiceWireCodecException {
        switch (version) {
        case 256:
            return new BinaryCodecV1_0();
        default:
            // Any version other than 256 is rejected rather than falling back to the default.
            throw new ServiceWireCodecException("Unsupported codec version");
        }
    }

}
