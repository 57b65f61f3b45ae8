package com.lanmero.api.http.client.multipart.content;

public interface ContentDescriptor {
}
