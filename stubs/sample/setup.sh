#!/bin/sh
echo "sample build 1"
